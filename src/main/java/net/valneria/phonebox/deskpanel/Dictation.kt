/*
 * Speech recognition for the panel through android.speech.SpeechRecognizer. Each start gets a
 * rising id; only the latest session runs, and everything about it happens on the main thread.
 * Without the microphone permission a start asks for it (request code 41) and continues in
 * onPermission. Partials, results, errors and the end go back as ready-made script text that calls
 * the page's window.onDictationPartial, onDictationResult, onDictationError and onDictationEnd.
 */
package net.valneria.phonebox.deskpanel

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/** Dictation sessions for the page; [post] receives script text, always on the main thread. */
class Dictation(private val context: Context, private val post: (String) -> Unit) {
    private val main = Handler(Looper.getMainLooper())
    private val ids = AtomicInteger()
    private var current = 0
    private var recognizer: SpeechRecognizer? = null
    /** Language and offline flag of a start that waits for the permission answer. */
    private var waiting: Pair<String, Boolean>? = null

    fun available(): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

    /** Starts a session (ending any running one) and returns its id. */
    fun start(lang: String, offline: Boolean): Int {
        val id = ids.incrementAndGet()
        main.post {
            finish(current)
            current = id
            if (Build.VERSION.SDK_INT >= 23 &&
                context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                val activity = context as? Activity
                if (activity == null) fail(id, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) else {
                    waiting = lang to offline
                    activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 41)
                }
            } else {
                listen(id, lang, offline)
            }
        }
        return id
    }

    /** The answer to the permission request: a waiting start goes on or ends with an error. */
    fun onPermission(granted: Boolean) = main.post {
        val (lang, offline) = waiting ?: return@post
        waiting = null
        if (granted) listen(current, lang, offline) else fail(current, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
    }

    /** Stops listening for session [id]; what was heard still arrives as its result. */
    fun stop(id: Int) = main.post { if (id == current) recognizer?.stopListening() }

    /** Cancels session [id], or whichever runs when [id] is 0. */
    fun cancel(id: Int) = main.post { if (current != 0 && (id == 0 || id == current)) finish(current) }

    private fun listen(id: Int, lang: String, offline: Boolean) {
        val r = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(partialResults: Bundle?) {
                first(partialResults)?.let { say(id, "onDictationPartial", it) }
            }
            override fun onResults(results: Bundle?) {
                say(id, "onDictationResult", first(results) ?: "")
                finish(id)
            }
            override fun onError(error: Int) = fail(id, error)
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        if (lang.isNotEmpty()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
        if (offline) intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        r.startListening(intent)
    }

    private fun first(results: Bundle?): String? =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

    private fun say(id: Int, callback: String, text: String) {
        if (id == current) post("window.$callback && window.$callback($id, ${JSONObject.quote(text)})")
    }

    private fun fail(id: Int, error: Int) {
        if (id != current) return
        post("window.onDictationError && window.onDictationError($id, $error)")
        finish(id)
    }

    /** Ends session [id] if it is the current one and tells the page. */
    private fun finish(id: Int) {
        if (id == 0 || id != current) return
        recognizer?.let { it.cancel(); it.destroy() }
        recognizer = null
        waiting = null
        current = 0
        post("window.onDictationEnd && window.onDictationEnd($id)")
    }
}
