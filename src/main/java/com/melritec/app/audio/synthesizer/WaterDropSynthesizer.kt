/*
 * Generates sparse water-drop plinks into a float buffer. Whenever a sample countdown reaches
 * zero, render draws a random pitch, level and decay for a new drop and schedules the next one.
 * The gap before the next drop narrows as intensity rises. Between triggers the current drop rings
 * as a fading sine until it falls below an audibility floor.
 */
package com.melritec.app.audio.synthesizer

import com.melritec.app.audio.core.AudioConstants
import com.melritec.app.audio.core.clamped
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

/**
 * Water drop synthesizer.
 *
 * - Isolated 50-120ms decaying sine bursts at 800-2400Hz
 * - Gap between drops: 0.3-2 seconds, shorter at higher intensity
 */
class WaterDropSynthesizer : AudioSynthesizer {

    override val tag = "water_drop"

    @Volatile private var intensity: Float = 0.5f
    override var isPlaying: Boolean = false

    private val freqMin = 800f
    private val freqMax = 2400f
    private val decayMinMs = 50f
    private val decayMaxMs = 120f

    // Gap range between drops, in seconds
    private val intervalMin = 0.3f
    private val intervalMax = 2.0f
    /**
     * Starts at zero, so the first rendered frame triggers a drop at once.
     */
    private var samplesUntilNextDrop = 0

    private var dropFreq = 1200f
    private var dropPhase = 0.0
    private var dropAmplitude = 0f
    private var dropDecayRate = 0f

    override fun start(intensity: Float) {
        this.intensity = intensity.clamped(0.0f, 1.0f)
        isPlaying = true
    }

    override fun setIntensity(intensity: Float) {
        this.intensity = intensity.clamped(0.0f, 1.0f)
    }

    override fun stop(fadeDurationMs: Long) {
        isPlaying = false
    }

    override fun render(buffer: FloatArray, frames: Int) {
        if (!isPlaying) {
            buffer.fill(0f)
            return
        }

        val sr = AudioConstants.SAMPLE_RATE.toFloat()
        // Read once, so a whole buffer uses one intensity even if setIntensity runs mid-render.
        val curIntensity = intensity

        for (i in 0 until frames) {
            if (samplesUntilNextDrop <= 0) {
                // ── Trigger new water drop ──
                dropFreq = Random.nextFloat() * (freqMax - freqMin) + freqMin
                dropAmplitude = Random.nextFloat() * 0.5f + 0.4f
                // This is the fraction of amplitude lost per sample. For an 80 ms decay the level
                // shrinks by 1/(0.08·sr) each sample, reaching about 37% after 80 ms.
                dropDecayRate = 1f / ((Random.nextFloat() * (decayMaxMs - decayMinMs) + decayMinMs) / 1000f * sr)
                dropPhase = 0.0

                // Higher intensity → more frequent
                val minGap = intervalMin
                // At intensity 0.5, maxGap is 2.0 − 1.7·0.5 = 1.15 s, so gaps fall in 0.3–1.15 s.
                // At intensity 1 every gap is exactly 0.3 s.
                val maxGap = intervalMax - (intervalMax - intervalMin) * curIntensity
                val gap = (Random.nextFloat() * (max(maxGap, minGap) - minGap) + minGap) * sr
                samplesUntilNextDrop = gap.toInt()
            }

            // ── Synthesize current drop ──
            var sample = 0f

            // Below 0.001 the drop is silent. A new trigger overwrites this state even if the drop
            // is still ringing.
            if (dropAmplitude > 0.001f) {
                sample = sin(2f * Math.PI.toFloat() * dropPhase.toFloat()) * dropAmplitude

                dropPhase += dropFreq / sr
                dropAmplitude -= dropAmplitude * dropDecayRate
            }

            samplesUntilNextDrop--

            buffer[i] = sample
        }
    }
}
