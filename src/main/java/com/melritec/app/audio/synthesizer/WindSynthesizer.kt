/*
 * Produces wind as filtered noise, one sample at a time. White noise is shaped into pink noise by
 * a bank of one-pole filters. It then passes through a band-pass filter whose centre is swept by a
 * slow sine LFO within a range set by intensity, and is finally scaled by an intensity-dependent
 * gain. Filter histories and LFO phase persist across render calls, so consecutive buffers
 * continue one signal.
 */
package com.melritec.app.audio.synthesizer

import com.melritec.app.audio.core.AudioConstants
import com.melritec.app.audio.core.clamped
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Wind synthesizer.
 *
 * - Pink noise source
 * - LFO at 0.15Hz modulates a 2-pole BPF cutoff, ±30% of the intensity-scaled
 *   range within 200-1200Hz
 * - Master wind gain per intensity (0.75×i + 0.25)
 */
class WindSynthesizer : AudioSynthesizer {

    override val tag = "wind"

    @Volatile private var intensity: Float = 0.5f
    override var isPlaying: Boolean = false

    // Pink noise filter state
    private var pinkB0 = 0f
    private var pinkB1 = 0f
    private var pinkB2 = 0f
    private var pinkB3 = 0f
    private var pinkB4 = 0f
    private var pinkB5 = 0f
    private var pinkB6 = 0f

    // 2-pole BPF state
    private var bpX1 = 0f
    private var bpX2 = 0f
    private var bpY1 = 0f
    private var bpY2 = 0f

    private var lfoPhase = 0.0
    private val lfoFrequency = 0.15
    private val cutoffMin = 200f
    private val cutoffMax = 1200f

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

        val sr = AudioConstants.SAMPLE_RATE.toDouble()
        // Read once, so the whole buffer uses one intensity even if setIntensity runs on another
        // thread mid-render.
        val curIntensity = intensity

        for (i in 0 until frames) {
            // ── Pink noise ──
            val white = Random.nextFloat() * 2f - 1f
            pinkB0 = 0.99886f * pinkB0 + 0.0555179f * white
            pinkB1 = 0.99332f * pinkB1 + 0.0750759f * white
            pinkB2 = 0.96900f * pinkB2 + 0.1538520f * white
            pinkB3 = 0.86650f * pinkB3 + 0.3104856f * white
            pinkB4 = 0.55000f * pinkB4 + 0.5329522f * white
            pinkB5 = -0.7616f * pinkB5 - 0.0168980f * white
            val pink = 0.11f * (
                pinkB0 + pinkB1 + pinkB2 + pinkB3 + pinkB4 +
                pinkB5 + pinkB6 + 0.5362f * white
            )
            // Updated after the sum, so each pink value includes the previous sample's white term
            // as a one-sample delay.
            pinkB6 = 0.115926f * white

            // ── LFO ──
            val lfoValue = sin(2.0 * Math.PI * lfoPhase).toFloat()
            lfoPhase += lfoFrequency / sr
            // At 0.15 Hz one sweep lasts about 6.7 s. Wrapping keeps the phase in [0, 1).
            if (lfoPhase >= 1.0) lfoPhase -= 1.0

            // ── LFO modulation (±30% of the intensity-scaled span) ──
            val modSpan = (cutoffMax - cutoffMin) * curIntensity
            val center = cutoffMin + 0.5f * modSpan
            val modulatedCutoff = (center + lfoValue * modSpan * 0.3f)

            // ── 2-pole BPF (audio EQ cookbook, constant skirt gain) ──
            val Q = 1.5f
            // The coefficients are recomputed every sample because the cutoff moves continuously.
            val w0 = 2f * Math.PI.toFloat() * modulatedCutoff / sr.toFloat()
            val sinW0 = sin(w0)
            val alpha = sinW0 / (2f * Q)
            val b0c = sinW0 / 2f
            val b2c = -(sinW0 / 2f)
            val a0c = 1f + alpha
            val a1c = -2f * cos(w0)
            val a2c = 1f - alpha

            val nb0 = b0c / a0c
            // A band-pass has no x[n−1] term, so this coefficient is always zero.
            val nb1 = 0f / a0c
            val nb2 = b2c / a0c
            val na1 = a1c / a0c
            val na2 = a2c / a0c

            // ── Apply the filter ──
            var y = nb0 * pink + nb1 * bpX1 + nb2 * bpX2 - na1 * bpY1 - na2 * bpY2
            bpX2 = bpX1; bpX1 = pink
            bpY2 = bpY1; bpY1 = y

            // ── Wind gain (0.75×i + 0.25 of full volume) ──
            val windGain = 0.75f * curIntensity + 0.25f
            y *= windGain

            buffer[i] = y
        }
    }
}
