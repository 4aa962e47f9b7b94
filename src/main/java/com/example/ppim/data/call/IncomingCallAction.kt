/*
 * The two user responses an incoming-call surface can act on.
 */
package com.example.ppim.data.call

enum class IncomingCallAction { ACCEPT, REJECT }
