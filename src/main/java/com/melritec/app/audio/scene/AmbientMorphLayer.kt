/*
 * Cross-fades ambient synthesizers picked by tag. start installs the first synth at base level,
 * and each transitionTo adds the next one silent and runs one coroutine that raises it while
 * lowering the previous synth, which it then stops and unregisters. A newer transition cancels
 * that fade and drops any synth still fading out, and stop tears both down.
 */
package com.melritec.app.audio.scene

import com.melritec.app.audio.core.AudioEngine
import com.melritec.app.audio.core.AudioSource
import com.melritec.app.audio.synthesizer.AudioSynthesizer
import com.melritec.app.audio.synthesizer.SynthesizerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 氛围合成器过渡层。
 *
 * 切换标签时，旧的合成器缓慢淡出，
 * 同时新的合成器缓慢淡入，跨度约 2.5 秒（缓入缓出曲线）。
 */
class AmbientMorphLayer {

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var activeSynth: AudioSynthesizer? = null
    private var fadingOutSynth: AudioSynthesizer? = null
    private var fadeJob: Job? = null
    private var currentTag = ""
    private val baseIntensity = 0.35f
    // The active synth's level, so an interrupted fade-in fades out from where it stopped.
    @Volatile private var activeLevel = baseIntensity

    fun start(tag: String) {
        val synth = SynthesizerFactory.create(tag) ?: return
        AudioEngine.addSource(synth)
        synth.start(baseIntensity)
        activeSynth = synth
        activeLevel = baseIntensity
        currentTag = tag
    }

    fun transitionTo(tag: String) {
        val normalized = tag.lowercase().trim()
        // Tags are compared lowercased and trimmed, so "Rain " after "rain" does nothing; stop
        // resets the tag to empty, so any tag passes again.
        if (normalized.isEmpty() || normalized == currentTag) return
        val newSynth = SynthesizerFactory.create(normalized) ?: return

        fadeJob?.cancel()
        val oldSynth = activeSynth
        val oldLevel = activeLevel

        AudioEngine.addSource(newSynth)
        newSynth.start(0f)

        // A synth left over from an earlier, cancelled fade is cut off at once, because its
        // cancelled job never reaches its own cleanup.
        fadingOutSynth?.let { AudioEngine.removeSource(it); it.stop() }
        fadingOutSynth = oldSynth
        activeSynth = newSynth
        currentTag = normalized

        // 75 steps of 33 ms last about 2.5 s; the quadratic ease gives 0.125 at t=0.25, 0.5 at
        // t=0.5 and 1 at the end, so the new synth ends at 0.35.
        val steps = 75
        fadeJob = scope.launch {
            for (i in 1..steps) {
                val t = i.toFloat() / steps
                val eased = if (t < 0.5f) 2f * t * t else -1f + (4f - 2f * t) * t
                activeLevel = baseIntensity * eased
                newSynth.setIntensity(activeLevel)
                oldSynth?.setIntensity(oldLevel * (1f - eased))
                delay(33L)
            }
            oldSynth?.stop()
            oldSynth?.let { AudioEngine.removeSource(it) }
            // A newer transition may already have put its own old synth here.
            if (fadingOutSynth === oldSynth) fadingOutSynth = null
        }
    }

    fun stop() {
        fadeJob?.cancel()
        activeSynth?.stop()
        activeSynth?.let { AudioEngine.removeSource(it) }
        fadingOutSynth?.stop()
        fadingOutSynth?.let { AudioEngine.removeSource(it) }
        activeSynth = null
        fadingOutSynth = null
        currentTag = ""
    }
}
