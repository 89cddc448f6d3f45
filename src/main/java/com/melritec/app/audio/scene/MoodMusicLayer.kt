/*
 * Fades one drone synthesizer's loudness to a level chosen by mood name. start registers the drone
 * at silence and fades to calm; each transitionTo cancels the running fade and launches an eased
 * ramp on a background coroutine that updates currentIntensity, which stop resets.
 */
package com.melritec.app.audio.scene

import com.melritec.app.audio.core.AudioEngine
import com.melritec.app.audio.synthesizer.DroneSynthesizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MoodMusicLayer {
    private val drone = DroneSynthesizer()
    private var currentMood = "calm"
    private var currentIntensity = 0f
    private var targetIntensity = 0.15f

    private val moodIntensity = mapOf(
        "calm" to 0.15f,
        "tense" to 0.55f,
        "wonder" to 0.30f,
        "danger" to 0.75f,
        "sad" to 0.20f,
        "joyful" to 0.35f,
    )

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var fadeJob: Job? = null

    fun start() {
        AudioEngine.addSource(drone)
        drone.start(0f)
        transitionTo("calm", 2000)
    }

    fun transitionTo(mood: String, durationMs: Long = 1500) {
        // Asking for the same mood is skipped only while it is audible, so a restart after stop
        // still fades in.
        if (mood == currentMood && currentIntensity > 0f) return
        currentMood = mood
        // Mood names not in the table fall back to 0.2.
        targetIntensity = moodIntensity[mood] ?: 0.2f
        fadeJob?.cancel()
        fadeJob = scope.launch {
            // One step per 33 ms tick: 1500 ms gives 45 steps, while anything under 33 ms gives
            // none, so the loop is skipped and the level jumps straight to the target.
            val steps = (durationMs / 33).toInt()
            // Starting from the live level lets an interrupted fade carry on without a jump.
            val startIntensity = currentIntensity
            val delta = targetIntensity - startIntensity
            for (i in 1..steps) {
                val t = i.toFloat() / steps
                // Ease-in-out quadratic curve
                val eased = if (t < 0.5f) 2f * t * t else -1f + (4f - 2f * t) * t
                currentIntensity = startIntensity + delta * eased
                drone.setIntensity(currentIntensity)
                delay(33)
            }
            currentIntensity = targetIntensity
            drone.setIntensity(targetIntensity)
        }
    }

    fun stop() {
        fadeJob?.cancel()
        // The drone restarts at zero, so the next start() fades in again.
        currentIntensity = 0f
        drone.stop()
        AudioEngine.removeSource(drone)
    }
}
