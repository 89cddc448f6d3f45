/*
 * Plays one narration turn from three kinds of input: a cached audio URL through MediaPlayer,
 * queued text sentences through the TextToSpeech engine, or base64 PCM chunks written to an
 * AudioTrack on an IO coroutine. A generation counter goes up on every reset, and each listener or
 * job captures it at start, so callbacks from an earlier turn do nothing. The done callback fires
 * at most once, through completeIfDrained, after the end is signalled and no sentence, media
 * player or PCM job remains. stopAll blocks input until beginTurn, and close also cancels the
 * coroutine scope.
 */
package com.melritec.app.audio.scene

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64

import com.melritec.app.preferences.SpeechSpeed

import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

class StreamingNarratorPlayer(
    private val tts: TextToSpeech? = null,
) {
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private val main = Handler(Looper.getMainLooper())

    /**
     * Pending sentences as text and voice-tag pairs; the head is spoken next.
     */
    private val sentences = ArrayDeque<Pair<String, String>>()
    private var speaking = false
    /**
     * Starts true, so before any beginTurn the text and cached paths complete on their own; after
     * beginTurn, completion waits for setStreamingDoneCallback.
     */
    private var receivedEnd = true
    private var onAllDone: (() -> Unit)? = null
    /**
     * Set once the callback has fired, so a later setStreamingDoneCallback in the same turn is
     * ignored.
     */
    private var completed = false
    private var media: MediaPlayer? = null
    private var mediaPrepared = false
    private var pcmInput: Channel<ByteArray>? = null
    private var pcmJob: Job? = null
    /**
     * Listeners compare their captured value with this to detect a reset since they were created.
     */
    private var generation = 0
    private var activeUtteranceId: String? = null
    private var activeSentence: Pair<String, String>? = null
    /**
     * While false, every input method returns at once.
     */
    private var accepting = true

    /**
     * Also read on the IO thread when the AudioTrack is configured.
     */
    @Volatile
    private var playbackSpeed = 1f

    /**
     * Applies the normalized speed to a prepared media player and to the engine rate. If a
     * sentence is being spoken, it goes back to the queue front and restarts at the new rate, e.g.
     * 1.0 to 1.5 replays it from its start.
     */
    fun setPlaybackSpeed(value: Float) {
        val next = SpeechSpeed.normalize(value)
        if (playbackSpeed == next) return
        playbackSpeed = next
        // Before preparation, the prepared listener applies the current speed instead.
        if (mediaPrepared) media?.playbackParams = speechParams(next)
        tts?.setSpeechRate(next)
        val current = activeSentence
        if (current != null) {
            // The old utterance's onDone is then ignored, because playNextSentence gives the
            // sentence a new utterance id.
            tts?.stop()
            sentences.addFirst(current)
            activeSentence = null
            speaking = false
            playNextSentence()
        }
    }

    private fun speechParams(speed: Float): PlaybackParams = PlaybackParams()
        .allowDefaults()
        .setPitch(1f)
        .setSpeed(speed)

    /**
     * Clears everything, then reopens input and makes completion wait for the end signal.
     */
    fun beginTurn() {
        stopAll()
        accepting = true
        receivedEnd = false
        completed = false
    }

    fun init(ttsEngine: TextToSpeech) {
        ttsEngine.language = Locale.CHINA
    }

    /**
     * If preparation or setup fails, speaks fallbackText with the same callback; a blank fallback
     * queues nothing, so completion is checked at once.
     */
    fun playCachedAudio(url: String, onDone: (() -> Unit)? = null, fallbackText: String = "") {
        if (!accepting) return
        resetPlayback()
        completed = false
        onAllDone = onDone
        val listenTurn = generation
        val player = MediaPlayer()
        media = player
        // Holds completion off while the file loads and plays.
        speaking = true
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build(),
            )
            player.setDataSource(url)
            player.setOnPreparedListener {
                // A reset since this call has already released this player.
                if (listenTurn != generation) return@setOnPreparedListener
                mediaPrepared = true
                it.playbackParams = speechParams(playbackSpeed)
                it.start()
            }
            player.setOnCompletionListener {
                if (listenTurn != generation) return@setOnCompletionListener
                speaking = false
                mediaPrepared = false
                media = null
                it.release()
                completeIfDrained()
            }
            player.setOnErrorListener { _, _, _ ->
                if (listenTurn == generation) speakFullText(fallbackText, onDone)
                true
            }
            player.prepareAsync()
        } catch (_: Exception) {
            speakFullText(fallbackText, onDone)
        }
    }

    /**
     * Replaces any current playback and queues the whole text as one sentence in the default
     * voice.
     */
    fun speakFullText(text: String, onDone: (() -> Unit)? = null) {
        if (!accepting) return
        resetPlayback()
        completed = false
        onAllDone = onDone
        if (text.isNotBlank()) sentences.add(text to "voice_0")
        playNextSentence()
    }

    /**
     * Appends to the queue and starts speaking only when idle, so sentences play in arrival order.
     */
    fun enqueueSentence(text: String, index: Int, voice: String = "voice_0") {
        if (!accepting) return
        sentences.add(text to voice)
        if (!speaking) playNextSentence()
    }

    /**
     * Closing the channel lets the writer loop finish the packets already buffered and then end.
     */
    fun setStreamingDoneCallback(callback: () -> Unit) {
        if (completed) return
        onAllDone = callback
        receivedEnd = true
        pcmInput?.close()
        completeIfDrained()
    }

    fun resetAudio() {
        if (!accepting) return
        resetPlayback()
    }

    /**
     * Undecodable or empty chunks are dropped. The first chunk of a stream stops speech, clears
     * the queue and starts the writer.
     */
    fun playAudioChunk(base64Data: String) {
        if (!accepting) return
        val pcm = try {
            Base64.decode(base64Data, Base64.DEFAULT)
        } catch (_: Exception) {
            return
        }
        if (pcm.isEmpty()) return
        if (pcmInput == null) {
            tts?.stop()
            sentences.clear()
            activeSentence = null
            activeUtteranceId = null
            speaking = false
            // Unlimited capacity, so trySend only fails once the channel is closed or cancelled.
            val input = Channel<ByteArray>(Channel.UNLIMITED)
            pcmInput = input
            val listenTurn = generation
            pcmJob = scope.launch {
                try {
                    // Streams the decoded PCM packets to an AudioTrack until the channel closes.
                    withContext(Dispatchers.IO) {
                        // The PCM is played as 16-bit mono at the device's native output rate.
                        val sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC)
                        val track = AudioTrack.Builder()
                            .setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .build(),
                            )
                            .setAudioFormat(
                                AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build(),
                            )
                            .setBufferSizeInBytes(
                                AudioTrack.getMinBufferSize(
                                    sampleRate,
                                    AudioFormat.CHANNEL_OUT_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                ),
                            )
                            .build()
                        try {
                            track.playbackParams = speechParams(playbackSpeed)
                            track.play()
                            // Ends when the channel is closed and drained.
                            for (packet in input) {
                                track.write(packet, 0, packet.size)
                            }
                        } finally {
                            track.release()
                        }
                    }
                } catch (_: CancellationException) {
                    // Cancellation comes from resetPlayback, and the state now belongs to a newer
                    // turn, so it is left alone.
                    return@launch
                } catch (_: Exception) {
                }
                // pcmJob is cleared only for the current turn, which lets completion proceed.
                if (listenTurn == generation) {
                    pcmJob = null
                    completeIfDrained()
                }
            }
        }
        pcmInput?.trySend(pcm)
    }

    /**
     * Pops the next sentence. An empty queue or a missing engine leaves the player idle and checks
     * completion.
     */
    private fun playNextSentence() {
        activeSentence = null
        activeUtteranceId = null
        val next = sentences.pollFirst()
        if (next == null) {
            speaking = false
            completeIfDrained()
            return
        }
        val engine = tts
        if (engine == null) {
            speaking = false
            sentences.clear()
            completeIfDrained()
            return
        }
        speaking = true
        activeSentence = next
        val listenTurn = generation
        // "voice_2" gives role 2, which picks the third offline Chinese voice by name (or the
        // first voice if there are fewer) and pitch 1.15. A tag that does not parse gives role 0
        // and pitch 0.94.
        val role = next.second.removePrefix("voice_").toIntOrNull() ?: 0
        val zhVoices = engine.voices
            ?.filter { it.locale.language == "zh" && !it.isNetworkConnectionRequired }
            ?.sortedBy { it.name }
            .orEmpty()
        (zhVoices.getOrNull(role) ?: zhVoices.firstOrNull())?.let { engine.voice = it }
        engine.setPitch(listOf(0.94f, 1.06f, 1.15f, 0.86f, 0.98f, 1.10f)[role.coerceIn(0, 5)])
        engine.setSpeechRate(playbackSpeed)
        // A unique id, so only this utterance's progress events advance the queue.
        val utteranceId = "wxgx_${listenTurn}_${System.nanoTime()}"
        activeUtteranceId = utteranceId
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) = Unit
            override fun onDone(id: String?) {
                // Progress events arrive off the main thread, so they are posted to the main
                // looper before any state changes.
                main.post {
                    if (listenTurn == generation && id == utteranceId && activeUtteranceId == utteranceId) {
                        speaking = false
                        playNextSentence()
                    }
                }
            }

            // Errors count as completion, so one failed sentence does not stall the queue.
            @Deprecated("Deprecated")
            override fun onError(id: String?) = onDone(id)
        })
        // QUEUE_FLUSH replaces anything the engine still holds. An immediate ERROR skips to the
        // next sentence.
        if (engine.speak(next.first, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.ERROR) {
            speaking = false
            playNextSentence()
        }
    }

    /**
     * The callback is cleared before it runs, so a re-entrant call cannot fire it twice.
     */
    private fun completeIfDrained() {
        if (!receivedEnd || completed || speaking || sentences.isNotEmpty() || pcmJob != null) return
        val callback = onAllDone ?: return
        completed = true
        onAllDone = null
        callback()
    }

    /**
     * The generation goes up first so that callbacks from the objects released here are ignored.
     * Channel cancellation discards buffered packets.
     */
    private fun resetPlayback() {
        generation += 1
        pcmInput?.cancel()
        pcmInput = null
        pcmJob?.cancel()
        pcmJob = null
        tts?.stop()
        sentences.clear()
        activeSentence = null
        speaking = false
        activeUtteranceId = null
        mediaPrepared = false
        // The listener is removed first, so releasing the player cannot trigger completion.
        media?.setOnCompletionListener(null)
        media?.release()
        media = null
    }

    /**
     * Drops the callback and marks the end as received, so nothing fires until beginTurn.
     */
    fun stopAll() {
        accepting = false
        resetPlayback()
        onAllDone = null
        receivedEnd = true
        completed = false
    }

    /**
     * After the scope is cancelled, streamed PCM can no longer be played.
     */
    fun close() {
        stopAll()
        scope.cancel()
    }
}
