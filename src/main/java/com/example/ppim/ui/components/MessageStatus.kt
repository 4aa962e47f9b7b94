package com.example.ppim.ui.components

/** Sending/delivery status of a message. */
enum class MessageStatus { Sending, Delivered, Read, Failed }
