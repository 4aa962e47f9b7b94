/*
 * Wraps Compose state holders in plain functions. Each setter writes the holder's value, which
 * makes every composable that reads it recompose; each getter returns the current value. The float
 * holders use floatValue, so the value is not boxed. None of these functions checks or clamps its
 * value, so any bounds have to be enforced by the callers.
 */
package com.example.ppim.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Reads and writes of the crop view's state holders, as its gesture and button pieces call them.
internal fun setDraggingCorner(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Crop size and initial crop size are kept in separate holders, so writing one never changes the
 * other.
 */
internal fun setCropSize(cropSize: MutableFloatState, value: Float) { cropSize.floatValue = value }
internal fun cropSizeOf(cropSize: MutableFloatState): Float = cropSize.floatValue
internal fun setInitialCropSize(state: MutableFloatState, value: Float) { state.floatValue = value }
internal fun setScale(state: MutableFloatState, value: Float) { state.floatValue = value }
internal fun scaleOf(state: MutableFloatState): Float = state.floatValue
internal fun setOffset(state: MutableState<Offset>, value: Offset) { state.value = value }
internal fun offsetOf(state: MutableState<Offset>): Offset = state.value
internal fun setCropping(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun croppingOf(state: MutableState<Boolean>): Boolean = state.value
