/*
 * Press-and-release voice input on a SpeechRecognizer that is created on the first startRecording
 * and kept until destroy. startRecording opens listening with partial results, stopRecording only
 * ends listening, and the final text still arrives later through the listener's onResults. The
 * awaitingResult flag is the gate all four entry points share: startRecording sets it, while a
 * cancel, an error or the first result clears it, so later callbacks are dropped. The two
 * StateFlows are written only here and exposed read-only.
 */
package com.melritec.app.interaction

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hold-to-talk input on Android's SpeechRecognizer. Recording starts on press; releasing stops it
 * and the recognised text goes to onResult, while a cancel drops whatever would still arrive.
 */
class VoiceInputController(private val application: Application) {

    /**
     * Reused across recordings and released only by destroy, after which the next startRecording
     * creates a new one.
     */
    private var recognizer: SpeechRecognizer? = null
    private var onResult: ((String) -> Unit)? = null
    // Results still count after stopRecording, which only ends listening; a cancel clears it.
    private var awaitingResult = false

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()
    private val _partialText = MutableStateFlow("")
    val partialText: StateFlow<String> = _partialText.asStateFlow()

    fun setOnResult(callback: (String) -> Unit) {
        // Only one callback is held, so a later call replaces the earlier one.
        onResult = callback
    }

    fun startRecording() {
        // A second press while recording is ignored, so listening is never restarted in the middle
        // of an utterance.
        if (_isRecording.value) return
        // listener is a property set at construction, so it already exists by the time this runs.
        val engine = recognizer ?: SpeechRecognizer.createSpeechRecognizer(application).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // The gate opens before startListening, and the old partial text is cleared so an earlier
        // utterance never shows.
        awaitingResult = true
        _partialText.value = ""
        _isRecording.value = true
        engine.startListening(intent)
    }

    fun stopRecording() {
        if (!_isRecording.value) return
        // Only isRecording drops here; awaitingResult stays true so onResults can still deliver
        // the text.
        _isRecording.value = false
        recognizer?.stopListening()
    }

    fun cancelRecording() {
        // Closing the gate first makes any late partial or final result be ignored.
        awaitingResult = false
        _isRecording.value = false
        _partialText.value = ""
        recognizer?.cancel()
    }

    fun destroy() {
        cancelRecording()
        recognizer?.destroy()
        recognizer = null
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        override fun onPartialResults(partialResults: Bundle?) {
            // Partial results are dropped after a cancel, and only the first candidate is shown.
            if (!awaitingResult) return
            partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let {
                _partialText.value = it
            }
        }

        override fun onResults(results: Bundle?) {
            if (!awaitingResult) return
            // The first result closes the gate. Missing or blank text resets the state but calls
            // no callback.
            awaitingResult = false
            _isRecording.value = false
            _partialText.value = ""
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (!text.isNullOrBlank()) onResult?.invoke(text)
        }

        override fun onError(error: Int) {
            // Every error code ends the attempt the same way, with no callback.
            awaitingResult = false
            _isRecording.value = false
            _partialText.value = ""
        }
    }
}
