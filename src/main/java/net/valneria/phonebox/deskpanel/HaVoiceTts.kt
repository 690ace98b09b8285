/*
 * Speaks the answers of the Home Assistant voice requests through android.speech.tts.TextToSpeech
 * and reports whether it is speaking. Text given before the engine is ready waits for it.
 */
package net.valneria.phonebox.deskpanel

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** Text to speech for the panel; [onSpeaking] hears true when speech starts and false when it ends. */
class HaVoiceTts(context: Context, private val onSpeaking: (Boolean) -> Unit) {
    @Volatile private var ready = false
    private var pending: Pair<String, String>? = null
    private var utterances = 0

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        val waiting = pending
        pending = null
        if (ready && waiting != null) speak(waiting.first, waiting.second)
    }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = onSpeaking(true)
            override fun onDone(utteranceId: String?) = onSpeaking(false)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = onSpeaking(false)
            override fun onStop(utteranceId: String?, interrupted: Boolean) = onSpeaking(false)
        })
    }

    /** Speaks [text] in [lang] (a language tag; empty keeps the engine's), replacing what is spoken. */
    fun speak(text: String, lang: String) {
        if (!ready) {
            pending = text to lang
            return
        }
        if (lang.isNotEmpty()) tts.language = Locale.forLanguageTag(lang)
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ha-voice-${++utterances}")
    }

    fun stop() {
        pending = null
        tts.stop()
        onSpeaking(false)
    }

    fun destroy() {
        pending = null
        tts.shutdown()
    }
}
