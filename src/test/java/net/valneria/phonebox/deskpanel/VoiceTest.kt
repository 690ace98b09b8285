/*
 * Covers dictation through SpeechRecognizer, and Home Assistant voice through the agent and
 * TextToSpeech. Robolectric shadows drive the recognizer and the speech engine, and host.script
 * holds the last JavaScript the bridge ran in the page. Each listen returns an id that the page
 * callbacks carry back, and both stop and cancel end with the end callback and a destroyed
 * recognizer.
 */
package net.valneria.phonebox.deskpanel

import android.Manifest
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import host.PanelHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 12 and 13: dictation from the phone's recognizer, and Home Assistant voice through the agent. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest : AgentTestBase() {
    private fun heard(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun dictationListensStopsAndCancels() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val host = panel()
        // The language tag is cleaned before it reaches the recognizer: "de-DE<script>" arrives as
        // "de-DEscript", with the angle brackets dropped.
        val id = host.bridge.listen(host.key, "de-DE<script>", offline = true)
        ShadowLooper.idleMainLooper()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("de-DEscript", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnPartialResults(heard("hel"))
        // Partial results go to the page as a guarded call on window, with the listen id and the
        // text as a JSON string literal.
        assertEquals("window.onDictationPartial && window.onDictationPartial($id, \"hel\")", host.script)
        host.bridge.stopListening(host.key, id)
        // Results that arrive after stopListening leave onDictationEnd as the last script run, and
        // the recognizer is destroyed.
        recognizer.triggerOnResults(heard("hello"))
        ShadowLooper.idleMainLooper()
        assertEquals("window.onDictationEnd && window.onDictationEnd($id)", host.script)
        assertTrue(recognizer.isDestroyed)

        val next = host.bridge.listen(host.key, "", offline = false)
        // A wrong key gets id 0.
        assertEquals(0, host.bridge.listen("wrong", "", offline = false))
        ShadowLooper.idleMainLooper()
        host.bridge.cancelListening(host.key, next)
        ShadowLooper.idleMainLooper()
        assertEquals("window.onDictationEnd && window.onDictationEnd($next)", host.script)
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
    }

    @Test
    fun voiceRequestGoesToTheAgentAndTheAnswerIsSpoken() {
        pair()
        val host = panel()
        // postHaVoice returns true when it accepts the request. The answer arrives later as a
        // script calling onHaVoiceResult with the request id 7, status 200 and the agent's reply.
        assertTrue(host.bridge.postHaVoice(host.key, 7, "/api/ha/voice", "{\"text\":\"lights on\"}", 10_000))
        assertTrue(PanelHost.until { host.script?.startsWith("window.onHaVoiceResult") == true })
        assertEquals(listOf("lights on"), agent.voiceRequests())
        assertTrue(host.script!!.startsWith("window.onHaVoiceResult && window.onHaVoiceResult(7, 200, "))
        assertTrue(host.script!!.contains("You said: lights on"))
        // It refuses a path other than /api/ha/voice, and a timeout of 500 where 10000 is
        // accepted.
        assertFalse(host.bridge.postHaVoice(host.key, 8, "/api/state", "{}", 10_000))
        assertFalse(host.bridge.postHaVoice(host.key, 9, "/api/ha/voice", "{}", 500))

        assertTrue(host.bridge.speakHaVoice(host.key, "You said: lights on", "en-GB"))
        ShadowLooper.idleMainLooper()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // If nothing has been spoken yet, the engine's init is reported as SUCCESS by hand so the
        // pending text can be spoken.
        if (tts.lastSpokenText == null) tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("You said: lights on", tts.lastSpokenText)
        host.bridge.stopHaVoice(host.key)
        ShadowLooper.idleMainLooper()
        assertTrue(tts.isStopped)
    }
}
