/*
 * Holds question, answer and hint text; private, so usable only here.
 */
package com.example.ppim.ui.screen

private data class EditableQuestion(
    val question: String = "",
    val answer: String = "",
    val hint: String = "",
)
