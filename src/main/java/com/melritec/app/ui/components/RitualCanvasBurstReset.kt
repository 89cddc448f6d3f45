/*
 * Instantly snaps a float animation back to zero, skipping any transition.
 */
package com.melritec.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun Animatable<Float, AnimationVector1D>.ritualCanvasBurstReset() {
    snapTo(0f)
}
