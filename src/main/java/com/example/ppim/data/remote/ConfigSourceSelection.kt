package com.example.ppim.data.remote

/**
 * Pairs a source position with its route list; nothing here checks the index range.
 */
data class ConfigSourceSelection(val sourceIndex: Int, val routes: List<Route>)
