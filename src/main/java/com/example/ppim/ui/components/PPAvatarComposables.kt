/*
 * Keeps composable lambdas as shared values: one draws the loaded image in Coil's success slot,
 * and two draw background-colored Surfaces.
 */
package com.example.ppim.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageContent
import coil.compose.SubcomposeAsyncImageScope

internal val lambda1: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit =
    {
        SubcomposeAsyncImageContent()
    }

internal val lambda2: @Composable () -> Unit =
    { Surface(color = MaterialTheme.colorScheme.background) {} }

/**
 * Nests lambda2's empty Surface inside an outer Surface, both tinted with the theme background
 * color.
 */
internal val lambda3: @Composable () -> Unit =
    { Surface(color = MaterialTheme.colorScheme.background, content = lambda2) }
