/*
 * Adapts a per-item key function into an index-based one by looking up items[index].
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.TrustedDeviceDto

private class TrustedDevicesItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<TrustedDeviceDto?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
