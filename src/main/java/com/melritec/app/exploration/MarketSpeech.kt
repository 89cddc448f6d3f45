/*
 * Narrates market events. It looks up each event's lines in a JSON manifest from assets and plays
 * the bundled clip if the manifest maps one; otherwise it speaks the text through TextToSpeech.
 * Every stop() bumps a generation counter, and each clip or utterance is tagged with the value
 * current when it started, so callbacks from older playback are ignored. Text requested before the
 * engine is ready waits in pending. After close(), event() still returns text but plays nothing.
 */
package com.melritec.app.exploration

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.google.gson.Gson
import java.util.Locale

class MarketSpeech(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val content = Gson().fromJson(
        context.assets.open("nightmarket/manifest.json").bufferedReader().use { it.readText() },
        MarketManifest::class.java
    )
    /**
     * If the engine fails to start or arrives after close(), ready stays false and any pending
     * text is never spoken.
     */
    private var tts: TextToSpeech? = TextToSpeech(context) { status ->
        if (closed || status != TextToSpeech.SUCCESS) return@TextToSpeech
        ready = true; tts?.language = Locale.CHINA; pending?.also { pending = null; speakText(it) }
    }
    private var ready = false; private var pending: String? = null; private var player: MediaPlayer? = null
    private var generation = 0; private var closed = false; var speaking = false; private set
    /**
     * A clip that is still preparing picks up the new speed in its prepared listener instead.
     */
    var speed = 1f
        set(value) {
            field = value; tts?.setSpeechRate(value)
            player?.let {
                runCatching { if (it.isPlaying) it.playbackParams = PlaybackParams().allowDefaults().setSpeed(value).setPitch(1f) }
            }
        }

    init {
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) = Unit
            // The utterance id is the generation string, so finishing an older utterance cannot
            // clear speaking for a newer one.
            override fun onDone(id: String?) { main.post { if (id == generation.toString()) speaking = false } }
            @Deprecated("platform callback") override fun onError(id: String?) = onDone(id)
        })
    }

    /**
     * All line texts are joined with newlines, and an unknown event yields the fixed fallback
     * string.
     */
    fun text(event: String) = content.events[event]?.lines?.joinToString("\n") { it.text } ?: "我再听一听。"
    fun event(event: String): String {
        // stop() runs first so that the epoch captured below is the new generation.
        val text = text(event); stop(); if (closed) return text
        val audio = content.audio[event] ?: return text.also { fallbackText(it) }
        val epoch = generation; val active = MediaPlayer().also { player = it }; speaking = true
        try {
            active.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            context.assets.openFd("nightmarket/${audio.file}").use { active.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            // The player is only started if nothing has stopped or replaced it while it prepared.
            active.setOnPreparedListener { if (!closed && generation == epoch && player === active) { it.playbackParams = PlaybackParams().allowDefaults().setSpeed(speed).setPitch(1f); it.start() } }
            active.setOnCompletionListener { if (generation == epoch && player === active) { player = null; speaking = false; it.release() } }
            // Returning true reports the error as handled, so the completion listener is not also
            // called.
            active.setOnErrorListener { _, _, _ -> if (generation == epoch && !closed) fallbackText(text); true }
            active.prepareAsync()
        } catch (_: Exception) { if (generation == epoch && !closed) fallbackText(text) }
        return text
    }
    /**
     * This is a reverse lookup: text equal to some event's joined lines plays that event's clip
     * instead.
     */
    fun speakText(text: String) { content.events.entries.firstOrNull { it.value.lines.joinToString("\n") { line -> line.text } == text }?.key?.let { event(it); return }; fallbackText(text) }
    /**
     * stop() has already advanced the generation, so the utterance id matches the current epoch.
     */
    private fun fallbackText(text: String) { stop(); if (closed) return; speaking = true; if (!ready) pending = text else { tts?.setSpeechRate(speed); tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, generation.toString()) } }
    fun stop() { generation++; pending = null; speaking = false; tts?.stop(); player?.also { it.setOnPreparedListener(null); it.setOnCompletionListener(null); it.setOnErrorListener(null); it.release() }; player = null }
    fun close() { if (closed) return; closed = true; stop(); tts?.shutdown(); tts = null; }
}
