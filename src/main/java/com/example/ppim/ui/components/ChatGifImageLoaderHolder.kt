/*
 * Holds one shared, nullable Coil ImageLoader. @Volatile makes a write visible to other threads.
 */
package com.example.ppim.ui.components

import coil.ImageLoader

internal object ChatGifImageLoaderHolder {
    @Volatile
    var imageLoader: ImageLoader? = null
}
