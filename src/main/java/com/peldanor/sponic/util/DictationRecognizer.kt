/*
 * Wraps Android's SpeechRecognizer for one dictation: start listens in the given language with
 * partial results on, partial text goes to onPartial, the best final hypothesis to onResult, and
 * any failure to onError as a short code. onListeningChange is true from the moment the recogniser
 * is ready for speech until it stops hearing or fails. destroy may be called at any time and more
 * than once; after it no callback fires. Must be created and used on the main thread.
 */
package com.peldanor.sponic.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale

/**
 * One-shot speech-to-text for the fast capture overlay.
 *
 * Error codes: "no_speech" (nothing recognised or silence timeout), "speech_error" (audio or
 * client failure), "permission", "network", "busy", "unavailable" (no recogniser on the device),
 * "unknown".
 */
class DictationRecognizer(
    private val context: Context,
    private val languageTag: String,
    private val onPartial: (String) -> Unit,
    private val onResult: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val onListeningChange: (Boolean) -> Unit,
) {
    private var recognizer: SpeechRecognizer? = null
    private var destroyed = false

    /** Starts listening; reports "unavailable" when the device has no speech recogniser. */
    fun start() {
        if (destroyed) return
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            onError("unavailable")
            return
        }
        val sr = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer = sr
        sr.setRecognitionListener(listener)
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        sr.startListening(intent)
    }

    /** Cancels recognition and frees the recogniser; later callbacks are ignored. */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        recognizer?.let {
            runCatching { it.cancel() }
            runCatching { it.destroy() }
        }
        recognizer = null
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            if (!destroyed) onListeningChange(true)
        }

        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() {
            if (!destroyed) onListeningChange(false)
        }

        override fun onError(error: Int) {
            if (destroyed) return
            onListeningChange(false)
            this@DictationRecognizer.onError(mapError(error))
        }

        override fun onResults(results: Bundle?) {
            if (destroyed) return
            onListeningChange(false)
            onResult(firstHypothesis(results))
        }

        override fun onPartialResults(partialResults: Bundle?) {
            if (destroyed) return
            val text = firstHypothesis(partialResults)
            if (text.isNotBlank()) onPartial(text)
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    private fun firstHypothesis(bundle: Bundle?): String =
        bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

    companion object {
        /**
         * A BCP-47 tag for the recogniser from an app locale such as "pl", "en_US" or "pt-BR";
         * blank gives the device locale.
         */
        fun languageTagFor(locale: String): String {
            val normalized = locale.trim().replace('_', '-')
            if (normalized.isEmpty()) return Locale.getDefault().toLanguageTag()
            return Locale.forLanguageTag(normalized).toLanguageTag()
        }

        internal fun mapError(error: Int): String = when (error) {
            SpeechRecognizer.ERROR_NO_MATCH,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "no_speech"
            SpeechRecognizer.ERROR_AUDIO,
            SpeechRecognizer.ERROR_CLIENT -> "speech_error"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permission"
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
            SpeechRecognizer.ERROR_SERVER -> "network"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "busy"
            else -> "unknown"
        }
    }
}
