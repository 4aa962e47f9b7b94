/*
 * Pairs a resolved navigation payload with its source back-stack entry, which may be null.
 */
package com.example.ppim

import androidx.navigation.NavBackStackEntry

internal data class NavigationPayloadResolution<T>(
    val payload: T,
    val sourceEntry: NavBackStackEntry?,
)
