/*
 * Plays short PCM cues through two coroutines that each take cues from a bounded queue and play
 * them on a one-off static AudioTrack. Every cue carries the generation that was current when play
 * queued it. stop bumps the generation and drains the queue, so queued cues are skipped and
 * playing ones end at their next poll. close stops, closes the queue and cancels the scope.
 */
package com.melritec.app.audio.scene

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 提示音播放：将 PCM 样本排队并即时播放，支持按代次取消与停止。
 */
class CuePlayback {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private data class Cue(val samples: ShortArray, val generation: Long)

    /**
     * trySend never suspends: when 8 cues are already waiting, a ninth drops the oldest.
     */
    private val queue = Channel<Cue>(8, BufferOverflow.DROP_OLDEST)
    private val generation = AtomicLong(0)
    private val tracks = AtomicInteger(0)

    internal fun getActiveTrackCount(): Int = tracks.get()

    init {
        // 两个消费者协程并发消费队列。
        // 队列满时 BufferOverflow.DROP_OLDEST 自动丢弃旧 cue。
        repeat(2) {
            scope.launch {
                for (cue in queue) {
                    if (cue.generation != generation.get()) continue

                    var track: AudioTrack? = null
                    try {
                        // The buffer holds two bytes per 16-bit sample, with 4096 as a floor;
                        // samples interleave left and right.
                        track = AudioTrack.Builder()
                            .setAudioAttributes(AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                            .setAudioFormat(AudioFormat.Builder()
                                .setSampleRate(44100)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build())
                            .setBufferSizeInBytes(max(4096, cue.samples.size * 2))
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .build()
                        // This is counted only after build succeeds, which matches the decrement
                        // that runs only when a track exists.
                        tracks.incrementAndGet()
                        val written = track.write(cue.samples, 0, cue.samples.size)
                        if (written >= 0 && cue.generation == generation.get()) {
                            track.play()
                            // At 44100 Hz stereo there are 88.2 samples per ms, so samples/88 is
                            // about the cue length. For example, 88200 samples give 1002 ms plus a
                            // 500 ms margin, which ends the wait if the head stalls.
                            val deadline = SystemClock.elapsedRealtime() + (cue.samples.size / 88) + 500
                            // playbackHeadPosition counts frames, and each stereo frame is two
                            // written shorts.
                            while (track.playbackHeadPosition < written / 2 &&
                                cue.generation == generation.get() &&
                                SystemClock.elapsedRealtime() < deadline) {
                                delay(8)
                            }
                        }
                    } catch (_: Exception) {}
                    finally {
                        track?.let {
                            // stop may throw on a track that never played; release and the count
                            // update still run.
                            try { it.stop() } catch (_: Exception) {}
                            finally {
                                it.release()
                                tracks.decrementAndGet()
                            }
                        }
                    }
                }
            }
        }
    }

    fun play(samples: ShortArray) {
        queue.trySend(Cue(samples, generation.get()))
    }

    fun stop() {
        generation.incrementAndGet()
        while (queue.tryReceive().isSuccess) { /* 清空 */ }
    }

    fun close() {
        stop()
        queue.close()
        scope.cancel()
    }
}
