package com.melritec.app.audio.synthesizer

import com.melritec.app.audio.core.clamped
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Forest ambience synthesizer with wind and occasional bird chirps.
 *
 * Two independent layers:
 * - Wind: pink noise through slow bandpass filter sweep
 * - Birds: infrequent short chirps (2-4 notes) with long rests between events
 *
 * Intensity controls chirp frequency - higher intensity means more frequent
 * chirp events.
 */
class ForestSynthesizer : AudioSynthesizer {

    /**
     * Intensity is volatile because it is written by control calls and read by render. Render
     * snapshots it once per block.
     */
    @Volatile private var intensity = 0.5f

    override var isPlaying = false

    override val tag = "forest"

    // ── Wind: bandpass filtered pink noise with slow LFO ──
    private var pinkB0 = 0f; private var pinkB1 = 0f; private var pinkB2 = 0f
    private var pinkB3 = 0f; private var pinkB4 = 0f; private var pinkB5 = 0f; private var pinkB6 = 0f
    private var bpX1 = 0f; private var bpX2 = 0f; private var bpY1 = 0f; private var bpY2 = 0f
    private var windLfoPhase = 0.0

    // ── Birds: multi-note event system ──
    // Each "chirp event" = 2-4 rapid notes with varying pitch/timbre
    private var notesRemaining = 0          // notes left in current event
    private var samplesUntilNextNote = 0    // gap between notes within event
    /**
     * 4410 samples is 0.1 s at 44100 Hz.
     */
    private var samplesUntilNextChirpEvent = 4410 // rest before the first event

    // Current note state
    private var chirpStartFreq = 2000f      // varies per note
    private var chirpEndFreq = 3000f        // varies per note
    private var chirpDuration = 0
    private var chirpElapsed = 0
    private var chirpPhase = 0.0
    private var chirpAmplitude = 0f

    override fun start(intensity: Float) {
        this.intensity = intensity.clamped(0f, 1f)
        isPlaying = true
    }

    override fun setIntensity(intensity: Float) {
        this.intensity = intensity.clamped(0f, 1f)
    }

    override fun stop(fadeDurationMs: Long) {
        isPlaying = false
    }

    override fun render(buffer: FloatArray, frames: Int) {
        if (!isPlaying) {
            buffer.fill(0f)
            return
        }

        val sr = SR.toFloat()
        val curIntensity = intensity

        for (i in 0 until frames) {
            // ── Wind: pink noise -> bandpass with LFO ──
            val white = Random.nextFloat() * 2f - 1f
            // These leaky integrators are summed to tilt white noise towards pink. The 0.11 factor
            // scales the sum down.
            pinkB0 = 0.99886f * pinkB0 + 0.0555179f * white
            pinkB1 = 0.99332f * pinkB1 + 0.0750759f * white
            pinkB2 = 0.969f * pinkB2 + 0.1538520f * white
            pinkB3 = 0.8665f * pinkB3 + 0.3104856f * white
            pinkB4 = 0.55f * pinkB4 + 0.5329522f * white
            pinkB5 = -0.7616f * pinkB5 - 0.0168980f * white
            val pink = (pinkB0 + pinkB1 + pinkB2 + pinkB3 + pinkB4 + pinkB5 +
                    pinkB6 + white * 0.5362f) * 0.11f
            pinkB6 = white * 0.115926f

            // Bandpass: center frequency oscillates 350-650 Hz (deep forest rumble)
            val lfo = sin(2.0 * PI * windLfoPhase).toFloat()
            // The LFO runs at 0.1 Hz, so one sweep takes 10 s.
            windLfoPhase += 0.1 / sr
            if (windLfoPhase >= 1.0) windLfoPhase -= 1.0
            val centerFreq = 500f + lfo * 150f
            val omega = 2f * PI.toFloat() * centerFreq / sr
            val sinO = sin(omega)
            // Q is 1.5. With b0 = sin(ω)/2 the peak gain equals Q rather than 1.
            val alpha = sinO / (2f * 1.5f)

            val a0 = 1f + alpha
            // Coefficients are normalised by a0 and recomputed every sample because the centre
            // frequency moves.
            val b0Filter = sinO / 2f / a0
            val b2Filter = -(sinO / 2f) / a0
            val a1 = -2f * cos(omega) / a0
            val a2 = (1f - alpha) / a0

            val windOut = b0Filter * pink + b2Filter * bpX2 - a1 * bpY1 - a2 * bpY2
            bpX2 = bpX1; bpX1 = pink
            bpY2 = bpY1; bpY1 = windOut

            // Wind gain ranges from 0.09 at intensity 0 to 0.21 at intensity 1.
            val windSample = windOut * 0.3f * (0.3f + curIntensity * 0.4f)

            // ── Birds: multi-note chirp events ──
            var birdSample = 0f

            // Currently playing a chirp note; the event's last note still plays to its end
            if (notesRemaining > 0 || chirpElapsed < chirpDuration) {
                // A note starts only after the previous note has finished and the gap has counted
                // down. The gap counts only after a note ends, so onsets are duration plus gap
                // apart.
                if (samplesUntilNextNote <= 0 && chirpElapsed >= chirpDuration) {
                    // Start next note in this event
                    chirpStartFreq = 1200f + Random.nextFloat() * 2800f
                    // The end frequency lies within ±800 Hz of the start, so a sweep can fall as
                    // low as 400 Hz.
                    chirpEndFreq = chirpStartFreq + (Random.nextFloat() * 1600f - 800f)
                    chirpDuration = ((50f + Random.nextFloat() * 100f) / 1000f * sr).toInt() // 50-150ms
                    chirpElapsed = 0
                    chirpAmplitude = 0.15f + Random.nextFloat() * 0.2f // 0.15-0.35
                    chirpPhase = 0.0
                    notesRemaining--
                    // Gap between notes: 60-120ms
                    samplesUntilNextNote = ((60f + Random.nextFloat() * 60f) / 1000f * sr).toInt()
                }

                if (chirpElapsed < chirpDuration) {
                    val t = chirpElapsed.toFloat() / chirpDuration
                    val freq = chirpStartFreq + (chirpEndFreq - chirpStartFreq) * t
                    // Phase accumulates in cycles and is converted to radians here, which keeps
                    // the sweep continuous.
                    val chirpOmega = chirpPhase.toFloat() * 2f * PI.toFloat()

                    // The attack is 220 samples (5 ms) and the release is 441 samples (10 ms).
                    // Both fit inside the shortest note of 2205 samples.
                    val attackSamples = (SR * 0.005f).toInt()
                    val releaseSamples = (SR * 0.01f).toInt()
                    val env = when {
                        chirpElapsed < attackSamples -> chirpElapsed.toFloat() / attackSamples
                        chirpElapsed > chirpDuration - releaseSamples -> (chirpDuration - chirpElapsed).toFloat() / releaseSamples
                        else -> 1f
                    }

                    birdSample = chirpAmplitude * sin(chirpOmega) * env
                    chirpPhase += freq / sr
                    chirpElapsed++
                } else {
                    samplesUntilNextNote--
                }
            } else {
                // Between events - count down to next event
                samplesUntilNextChirpEvent--
                if (samplesUntilNextChirpEvent <= 0) {
                    // New chirp event: 2-4 notes
                    notesRemaining = Random.nextInt(2, 5) // 2, 3, or 4
                    // The value must exceed the longest note (150 ms = 6615 samples) so that the
                    // start condition holds at once.
                    chirpElapsed = 99999 // force starting a new note immediately
                    samplesUntilNextNote = 0
                    // Rest before next event: 0.5-4s base, divided by intensity (floored at 0.1)
                    val baseInterval = 0.5f + Random.nextFloat() * 3.5f // 0.5-4s base
                    // With a 2 s base, intensity 0.5 gives 4 s. Intensity 0 is floored at 0.1,
                    // giving up to 40 s.
                    val intervalSec = baseInterval / maxOf(curIntensity, 0.1f)
                    samplesUntilNextChirpEvent = (intervalSec * sr).toInt()
                }
            }

            buffer[i] = windSample + birdSample
        }
    }

    private companion object {
        const val SR = 44100
    }
}
