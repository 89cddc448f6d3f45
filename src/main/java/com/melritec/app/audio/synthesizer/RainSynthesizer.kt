package com.melritec.app.audio.synthesizer

import com.melritec.app.audio.core.clamped
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Rain ambience synthesizer.
 *
 * Base layer: white noise scaled by intensity.
 * Raindrop particles: random short sine tones that fade quickly, simulating
 * the irregular ping of individual droplets landing on different surfaces.
 */
class RainSynthesizer : AudioSynthesizer {

    /**
     * Intensity is volatile because it is written by control calls and read by render. Render
     * snapshots it once per block.
     */
    @Volatile private var intensity = 0.5f

    override var isPlaying = false

    override val tag = "rain"

    // Base noise gain
    private val baseNoiseGain = 0.3f

    // Particles: randomly spawned droplet tones
    private var samplesUntilNextParticle = 0
    private var particlePhase = 0.0
    private var particleAmplitude = 0f
    private var particleFreq = 3000f
    private var particleDecay = 0.01f

    private val particleFreqMin = 2000f
    private val particleFreqMax = 6000f
    private val particleDecayMin = 0.005f
    private val particleDecayMax = 0.015f
    /**
     * These bounds are divided by intensity, floored at 0.1. At intensity 1 the interval is 8 to
     * 40 ms. At 0.1 it is 80 to 400 ms.
     */
    private val particleIntervalMin = 0.008f  // sec (~125/sec at max)
    private val particleIntervalMax = 0.04f   // sec (~25/sec at min)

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
            // Base noise layer
            val white = Random.nextFloat() * 2f - 1f
            // At intensity 0 the noise bed is silent but droplets keep spawning.
            var sample = white * baseNoiseGain * curIntensity

            // Particle spawning
            if (samplesUntilNextParticle <= 0) {
                // A new droplet replaces the current one, so only one droplet sounds at a time.
                particleFreq = particleFreqMin + Random.nextFloat() * (particleFreqMax - particleFreqMin)
                particleAmplitude = 0.3f + Random.nextFloat() * 0.5f  // 0.3-0.8
                particleDecay = particleDecayMin + Random.nextFloat() * (particleDecayMax - particleDecayMin)
                particlePhase = 0.0

                val intervalSec = (particleIntervalMin + Random.nextFloat() * (particleIntervalMax - particleIntervalMin)) / maxOf(curIntensity, 0.1f)
                samplesUntilNextParticle = (intervalSec * sr).toInt()
            }

            // Render active particle
            if (particleAmplitude > 0.001f) {
                // The decay factor 1 - 1/(decay·sr) gives a time constant of particleDecay
                // seconds. For 10 ms that is 441 samples, a factor of about 0.99773.
                val omega = particlePhase.toFloat() * 2f * PI.toFloat()
                sample += particleAmplitude * sin(omega)
                particlePhase += particleFreq / sr
                // Exponential decay
                particleAmplitude *= (1f - 1f / (particleDecay * sr))
            }

            // Decremented on every sample, including the one that spawned the droplet.
            samplesUntilNextParticle--
            buffer[i] = sample
        }
    }

    private companion object {
        const val SR = 44100
    }
}
