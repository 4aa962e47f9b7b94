/*
 * Adapts a per-item content-type function into an index-based one by looking up items[index].
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.TrustedDeviceDto

private class TrustedDevicesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<TrustedDeviceDto?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
