/*
 * A coroutine on the IO dispatcher runs from construction and reads the latest snapshot stored by
 * update. While ambience is on, it synthesises 20 ms stereo blocks by mixing five texture voices
 * into left and right with gains that are smoothed toward MarketAcoustics targets. The AudioTrack
 * is built on first need, then paused and flushed whenever the snapshot is null or ambience is
 * off. Because the snapshot is held in an AtomicReference, update can be called from any thread.
 * close clears the snapshot and cancels the scope, which ends the loop and releases the track.
 */
package com.melritec.app.exploration

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Streams the Night Market ambience through a single stereo AudioTrack, mixing each source with
 * the per-channel gains from [MarketAcoustics].
 */
class MarketSoundField {
    private val current = AtomicReference<FieldSnapshot?>(null)
    /**
     * Incremented right after a track is built and decremented after it is released.
     */
    private val tracks = AtomicInteger()
    /** How many AudioTracks are alive. */
    internal val activeTrackCount: Int get() = tracks.get()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The loop reads the snapshot once per block, so a new snapshot is heard within about one 20
     * ms block.
     */
    fun update(snapshot: FieldSnapshot?) { current.set(snapshot) }
    fun close() { current.set(null); scope.cancel() }

    init {
        scope.launch {
            val sampleRate = 44100
            // 44100 Hz × 0.02 s = 882 frames, × 2 channels = 1764 shorts.
            val buffer = ShortArray(1764) // 20 ms stereo
            // Holds the left and right gains for each voice as pairs, at v*2 and v*2+1, and keeps
            // them across blocks so smoothing continues between writes.
            val gains = DoubleArray(10)
            val samples = DoubleArray(5)
            var track: AudioTrack? = null
            var playing = false
            val texture = MarketTexture()
            try {
                while (isActive) {
                    val snapshot = current.get()
                    if (snapshot == null || !snapshot.prefs.ambience) {
                        if (playing) {
                            track?.pause(); track?.flush(); playing = false
                            // Zeroing the gains makes playback fade in from silence on resume
                            // instead of starting at the old levels.
                            gains.fill(0.0)
                        }
                        // While silent, the loop polls every 30 ms without writing audio.
                        delay(30)
                        continue
                    }
                    if (track == null) {
                        track = AudioTrack.Builder()
                            .setAudioAttributes(AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME).build())
                            .setAudioFormat(AudioFormat.Builder()
                                .setSampleRate(sampleRate)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                            .setBufferSizeInBytes(maxOf(16384, AudioTrack.getMinBufferSize(
                                sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)))
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .build()
                        tracks.incrementAndGet()
                    }
                    if (!playing) { track.play(); playing = true }

                    val target = MarketAcoustics.gains(snapshot)
                    val frames = buffer.size / 2
                    repeat(frames) {
                        texture.sample(samples)
                        var left = 0.0
                        var right = 0.0
                        repeat(5) { v ->
                            // Move the gains gradually toward the target so a heading change never snaps the image.
                            gains[v * 2] += (target[v * 2] - gains[v * 2]) * 0.003
                            // Each frame closes 0.3% of the gap, so about 333 frames, or roughly
                            // 7.6 ms, shrink the gap to about 37%.
                            gains[v * 2 + 1] += (target[v * 2 + 1] - gains[v * 2 + 1]) * 0.003
                            left += samples[v] * gains[v * 2]
                            right += samples[v] * gains[v * 2 + 1]
                        }
                        // The mix is scaled by 26000 and clamped to the 16-bit range; for example,
                        // a sum of 1.5 gives 39000, which clamps to 32767.
                        buffer[it * 2] = (left * 26000.0).toInt().coerceIn(-32768, 32767).toShort()
                        buffer[it * 2 + 1] = (right * 26000.0).toInt().coerceIn(-32768, 32767).toShort()
                    }
                    // The blocking write paces this loop; a dead track returns a negative error.
                    if (track.write(buffer, 0, buffer.size) < 0) break
                }
            } catch (_: Exception) {
            } finally {
                // Release the AudioTrack when this loop exits or is cancelled.
                track?.run {
                    // stop can throw for a track that never initialised, so it is guarded, and
                    // release and the counter decrement still run.
                    try { stop() } catch (_: Exception) {}
                    release()
                    tracks.decrementAndGet()
                }
            }
        }
    }
}
