/*
 * Mixes registered AudioSource objects into one mono float stream and plays it through an
 * AudioTrack on an IO coroutine. Each pass of the loop started by start zeroes a 512-frame block,
 * adds every source's output unless paused, soft-clips it with tanh, and writes it without
 * blocking until the track has taken all of it. stop cancels that coroutine, and its finally block
 * stops and releases the track. Sources may be added or removed from other threads while the loop
 * runs, because the list is copy-on-write.
 */
package com.melritec.app.audio.core

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.tanh
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Android PCM-float playback loop. */
object AudioEngine {
    private val sources = CopyOnWriteArrayList<AudioSource>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * Volatile because pause and resume are called from other threads while the mix loop reads the
     * flag on the IO thread; while paused, the loop still writes silence, so the track stays fed.
     */
    @Volatile private var paused = false

    val isRunning: Boolean get() = job?.isActive == true

    fun start() {
        // A second start while the job is active is ignored. After stop or a playback error the
        // job is no longer active, so start launches a fresh one.
        if (isRunning) return
        paused = false
        job = scope.launch {
            var track: AudioTrack? = null
            try {
                val sampleRate = AudioConstants.SAMPLE_RATE
                val frames = AudioConstants.BUFFER_FRAMES
                val minimum = AudioTrack.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_FLOAT,
                )
                // The buffer is at least frames * 16 bytes: 512 × 16 = 8192 bytes, which holds
                // 2048 floats, or four mix blocks, unless the device minimum is larger.
                val owned = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                            .build()
                    )
                    .setBufferSizeInBytes(maxOf(minimum, frames * 16))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                // Assigned before play so the finally block can release the track even if
                // cancellation arrives at ensureActive.
                track = owned
                ensureActive()
                owned.play()

                val buffer = FloatArray(frames)
                val sourceBuffer = FloatArray(frames)
                while (isActive) {
                    buffer.fill(0f)
                    if (!paused) {
                        sources.forEach { source ->
                            sourceBuffer.fill(0f)
                            try {
                                source.render(sourceBuffer, frames)
                                // Each source renders into its own zeroed scratch buffer and only
                                // then is added in, so a short render leaves zeros rather than
                                // stale data, and a source that throws adds nothing to that block.
                                sourceBuffer.indices.forEach { i -> buffer[i] += sourceBuffer[i] }
                            } catch (_: Exception) {
                            }
                        }
                    }
                    // Soft clip the mixed bed before the device hard clip can distort it.
                    buffer.indices.forEach { i -> buffer[i] = tanh(buffer[i]) }
                    // After the tanh pass every sample lies strictly between -1 and 1; for
                    // example, two sources at 0.8 sum to 1.6, which becomes about 0.92.
                    var offset = 0
                    while (offset < buffer.size) {
                        ensureActive()
                        val written: Int = owned.write(
                            buffer,
                            offset,
                            buffer.size - offset,
                            AudioTrack.WRITE_NON_BLOCKING,
                        )
                        // A negative value is an AudioTrack error code; throwing it ends playback
                        // through the warning log below.
                        if (written < 0) throw IllegalStateException("Audio mix write failed: $written")
                        // Zero means the track's buffer is full, so the loop waits 4 ms and
                        // retries the remainder; the ensureActive on each try lets stop break this
                        // wait.
                        if (written == 0) delay(4) else offset += written
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that a stop is treated as cancellation and not logged as a playback
                // failure.
                throw cancelled
            } catch (error: Exception) {
                Log.w("AudioEngine", "Playback stopped", error)
            } finally {
                track?.let {
                    try {
                        // stop may throw if the track is not in a state that allows it; release
                        // runs regardless.
                        it.stop()
                    } catch (_: Exception) {
                    } finally {
                        it.release()
                    }
                }
            }
        }
    }

    fun stop() {
        // Cancellation takes effect at the loop's next ensureActive or delay, so the track may be
        // released after stop has returned.
        job?.cancel()
        job = null
    }

    fun pause() { paused = true }
    fun resume() { paused = false }

    fun addSource(source: AudioSource) {
        // Adding a source that is already in the list does nothing.
        if (!sources.contains(source)) sources += source
    }

    fun removeSource(source: AudioSource) { sources -= source }
    fun removeAllSources() { sources.clear() }
}
