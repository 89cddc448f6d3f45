/*
 * Renders a mono 16-bit buffer as interleaved left/right stereo placed by pan: off centre, the ear
 * on the pan side gets the plain sample and the other ear a delayed, low-passed copy at lower
 * gain.
 */
package com.melritec.app.audio.scene

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object SpatialCueRenderer {

    fun render(
        mono: ShortArray,
        pan: Float,
        volume: Float,
        spatial: Boolean,
    ): ShortArray {
        val panLevel = if (spatial) pan.coerceIn(-1f, 1f) else 0f
        // Interaural time difference, in samples at 44.1 kHz
        val maxItdSeconds = 0.00065
        // Full pan gives 0.00065 × 44100 ≈ 28.7, truncated to 28 samples.
        val delaySamples = (abs(panLevel) * maxItdSeconds * 44100).toInt()

        // Lengthened by the delay so the delayed tail fits, with two shorts per frame.
        val output = ShortArray((mono.size + delaySamples) * 2)

        // Constant-power gains for the near and far ear
        val near = (cos(((1f - abs(panLevel)) * Math.PI / 4.0)).toFloat()) * volume
        // Centred, both gains are about 0.707 × volume; at full pan near is volume and far is 0.
        val far = (sin(((1f - abs(panLevel)) * Math.PI / 4.0)).toFloat()) * volume
        val leftGain = if (panLevel < 0f) near else far
        val rightGain = if (panLevel < 0f) far else near
        var filtered = 0f

        for (i in 0 until (mono.size + delaySamples)) {
            // Indices past either end read as silence.
            val sample = mono.getOrElse(i) { 0 }.toFloat()
            val delayedSample = mono.getOrElse(i - delaySamples) { 0 }.toFloat()

            // One-pole low-pass on the delayed signal for the far ear
            filtered += (delayedSample - filtered) * 0.45f

            val leftValue = if (panLevel > 0f) filtered else sample
            val rightValue = if (panLevel < 0f) filtered else sample

            output[i * 2] = (leftValue * leftGain).toInt().coerceIn(-32768, 32767).toShort()
            output[i * 2 + 1] = (rightValue * rightGain).toInt().coerceIn(-32768, 32767).toShort()
        }

        return output
    }
}
