/*
 * Holds one timestamped and categorised trail entry, stamped at creation by default, with metadata
 * left null when there is none.
 */
package com.example.ppim.util.crash

data class Breadcrumb(
    val timestamp: Long = System.currentTimeMillis(),
    val category: Category,
    val message: String,
    val metadata: Map<String, String>? = null
) {
    enum class Category {
        NAVIGATION,
        NETWORK,
        WEBSOCKET,
        USER_ACTION,
        STATE_CHANGE,
        ERROR,
        LIFECYCLE
    }
}
