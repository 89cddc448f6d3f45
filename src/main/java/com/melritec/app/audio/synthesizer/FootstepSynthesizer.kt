package com.melritec.app.audio.synthesizer

import com.melritec.app.audio.scene.CuePlayback
import com.melritec.app.audio.scene.SpatialCueRenderer
import kotlin.math.exp
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Footstep sound synthesizer using filtered noise bursts.
 *
 * <pre>{@code
 * val stepper = FootstepSynthesizer()
 * stepper.setSurface("grass")
 * stepper.playStep()
 * stepper.playWalkSequence(steps = 5)
 * stepper.close()
 * }</pre>
 */
class FootstepSynthesizer {

    private var currentSurface = "grass"
    private var stepIndex = 0
    /**
     * Main.immediate runs every step coroutine on the main thread, so stepIndex needs no locking.
     * SupervisorJob stops one failed step from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private val player = CuePlayback()

    /** Whether spatial audio effects are applied to footstep rendering. */
    var spatialEnabled: Boolean = true

    /** Stops any pending footstep playback. */
    fun stop() {
        // Cancels only the children, so the scope still accepts later steps.
        scope.coroutineContext.cancelChildren()
        player.stop()
    }

    /** Releases all resources held by this synthesizer. */
    fun close() {
        scope.cancel()
        player.close()
    }

    /**
     * Sets the terrain surface type that affects the acoustic character of footsteps.
     *
     * @param surface one of: "grass", "stone", "wood", "sand", "snow", "water"
     */
    fun setSurface(surface: String) {
        // An empty name keeps the previous surface. Unknown names get the default parameters.
        if (surface.isNotEmpty()) {
            currentSurface = surface.lowercase()
        }
    }

    /**
     * Plays a single footstep sound with optional volume scaling.
     *
     * Uses a noise burst through a one-pole low-pass filter whose coefficient differs
     * per surface, alternating pan positions for stereo perspective.
     *
     * @param gain volume multiplier (0.0 to 1.0), default 1.0
     */
    fun playStep(gain: Float = 1f) {
        scope.launch {
            val surfaceParams = surfaceParams(currentSurface)
            val sampleRate = 44100
            // For grass, 0.12 s × 44100 gives 5292 samples.
            val numSamples = (sampleRate * surfaceParams.duration).toInt()
            val buffer = FloatArray(numSamples)

            var filterState = 0f
            val filterCoeff = surfaceParams.filterCoeff
            val decayRate = surfaceParams.decayRate

            for (i in 0 until numSamples) {
                val t = i.toFloat() / numSamples
                val noise = Random.nextFloat() * 2f - 1f
                // This is a one-pole low-pass. A larger coefficient passes more high-frequency
                // noise, so stone (0.9) sounds brighter than sand (0.15).
                filterState += filterCoeff * (noise - filterState)

                // The envelope rises linearly over the first 5% of the step, then decays
                // exponentially. For grass the end reaches exp(-15 × 0.95) ≈ 6e-7.
                val envelope = if (t < 0.05f) t / 0.05f else exp(-decayRate * (t - 0.05f)).toFloat()
                buffer[i] = filterState * envelope * surfaceParams.volume
            }

            // Even steps pan left and odd steps pan right. The index advances only after the
            // buffer is handed off.
            val pan = if (stepIndex % 2 == 0) -0.3f else 0.3f
            playBuffer(buffer, sampleRate, pan, gain.coerceIn(0f, 1f) * 0.4f)
            stepIndex++
        }
    }

    /**
     * Plays a walking sequence alternating left and right footsteps.
     *
     * @param steps number of footsteps to play
     * @param intervalMs milliseconds between each step
     */
    fun playWalkSequence(steps: Int = 3, intervalMs: Long = 350) {
        scope.launch {
            for (i in 0 until steps) {
                // playStep starts its own coroutine and returns at once, so the delay spaces step
                // onsets, not step ends.
                playStep()
                delay(intervalMs)
            }
        }
    }

    private fun playBuffer(buffer: FloatArray, sampleRate: Int, pan: Float, volume: Float) {
        // Converts to 16-bit PCM, clamping so loud samples cannot wrap around.
        val shortBuf = ShortArray(buffer.size) { i ->
            (buffer[i] * volume * 32767).toInt().coerceIn(-32768, 32767).toShort()
        }
        val rendered = SpatialCueRenderer.render(
            mono = shortBuf,
            pan = pan,
            volume = 1f,
            spatial = spatialEnabled
        )
        player.play(rendered)
    }

    private data class SurfaceParams(
        val duration: Double,
        val filterCoeff: Float,
        val decayRate: Float,
        val volume: Float,
    )

    private fun surfaceParams(surface: String): SurfaceParams = when (surface) {
        "grass" -> SurfaceParams(0.12, 0.2f, 15f, 0.4f)
        "stone" -> SurfaceParams(0.08, 0.9f, 25f, 0.7f)
        "wood" -> SurfaceParams(0.1, 0.6f, 20f, 0.6f)
        "sand" -> SurfaceParams(0.15, 0.15f, 12f, 0.3f)
        "snow" -> SurfaceParams(0.18, 0.3f, 10f, 0.35f)
        "water" -> SurfaceParams(0.25, 0.5f, 6f, 0.6f)
        else -> SurfaceParams(0.12, 0.3f, 15f, 0.4f)
    }
}
