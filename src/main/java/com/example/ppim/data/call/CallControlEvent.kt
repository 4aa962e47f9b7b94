/*
 * Call control events that a decoded payload can carry.
 */
package com.example.ppim.data.call

enum class CallControlEvent {
    ANSWERED,
    ENDED
}
