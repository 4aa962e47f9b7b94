/*
 * Lists the kinds of content a message can carry.
 */
package com.example.ppim.ui.components

enum class MessageType { Text, Media, File, Voice, Card, Call, SystemNotif }
