/*
 * Feeds a shadow media session through PhoneMediaMonitor to the panel, sends controls back through
 * the keyed bridge, and then checks PhoneMediaModel's helpers with fixed numbers. The monitor runs
 * once the notification listener connects while phone media is enabled in BridgePrefs. When the
 * setting is off, the bridge returns "null" and false. stopMonitor runs after each test so that
 * the next test starts without a running monitor.
 */
package net.valneria.phonebox.deskpanel

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import host.PanelHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: what the phone plays, shown and controlled from the panel. */
@RunWith(RobolectricTestRunner::class)
class MediaTest : AgentTestBase() {
    @After
    fun stopMonitor() = PhoneMediaMonitor.stop()

    @Test
    fun nowPlayingReachesThePanelAndControlsGoBack() {
        val session = MediaSession(app, "player")
        val controller = MediaController(app, session.sessionToken)
        shadowOf(controller).setPackageName("com.example.player")
        shadowOf(controller).setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000).build())
        shadowOf(controller).setPlaybackState(PlaybackState.Builder()
            .setState(PlaybackState.STATE_PLAYING, 5_000, 1f, SystemClock.elapsedRealtime())
            .setActions(PlaybackState.ACTION_SEEK_TO).build())
        val sessions = app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        shadowOf(sessions).addController(controller)

        BridgePrefs.setPhoneMediaEnabled(app, true)
        // The setting is turned on first, then the listener is connected so the monitor can start.
        // The panel is then polled until a track appears.
        Robolectric.buildService(PhoneNotificationListener::class.java).create().get().onListenerConnected()
        val host = panel()
        // Until a track is known, the bridge returns the string "null" and not a JSON object.
        assertTrue(PanelHost.until { host.bridge.phoneMedia(host.key) != "null" })
        val track = JSONObject(host.bridge.phoneMedia(host.key))
        assertEquals("Song", track.getString("title"))
        assertEquals("Band", track.getString("artist"))
        assertTrue(track.getBoolean("playing") && track.getBoolean("canSeek"))

        assertTrue(host.bridge.phoneMediaControl(host.key, "playpause", 0.0))
        // A seek past the 200_000 ms duration is still accepted; seekTarget below shows how such
        // targets are held to the valid range.
        assertTrue(host.bridge.phoneMediaControl(host.key, "seek", 999_999.0))
        // An unknown command returns false.
        assertFalse(host.bridge.phoneMediaControl(host.key, "eject", 0.0))
        // With no track and no queue, queueJson returns only the none marker.
        assertEquals("{\"none\":true}", PhoneMediaModel.queueJson(null, null, 0, emptyList()))
        assertTrue(host.bridge.phoneVolume(host.key, 50))
        // 50 % of the music stream's 15 steps is step 8, which reads back as 53 %.
        assertEquals(53, JSONObject(host.bridge.phoneAudio(host.key)).getInt("volume"))

        BridgePrefs.setPhoneMediaEnabled(app, false)
        assertEquals("null", host.bridge.phoneMedia(host.key))
        // Turning the feature off hides the track and refuses volume changes.
        assertFalse(host.bridge.phoneVolume(host.key, 10))
    }

    @Test
    fun modelPicksTheSessionExtrapolatesAndBoundsTheQueue() {
        val sessions = listOf(SessionFacts("own.app", true, false, true), SessionFacts("b", false, true, true),
            SessionFacts("c", true, false, false), SessionFacts("d", true, false, true))
        // The own package is never chosen. With all four sessions "d" wins, without "d" the choice
        // is "b", and with only the own app the result is -1.
        assertEquals(3, PhoneMediaModel.pick("own.app", sessions))
        assertEquals(1, PhoneMediaModel.pick("own.app", sessions.take(3)))
        assertEquals(-1, PhoneMediaModel.pick("own.app", sessions.take(1)))

        // 10_000 moved on by 1.5 × (3_000 − 1_000) would be 13_000, which is held to the 12_000
        // limit. When not playing, the position stays 10_000. A NaN rate with a last argument of 0
        // gives 12_000.
        assertEquals(12_000, PhoneMediaModel.position(10_000, 1_000, 3_000, 1.5f, true, 12_000))
        assertEquals(10_000, PhoneMediaModel.position(10_000, 1_000, 3_000, 1.5f, false, 0))
        assertEquals(12_000, PhoneMediaModel.position(10_000, 1_000, 3_000, Float.NaN, true, 0))
        // Seek targets are clamped to the range 0 through the duration.
        assertEquals(0, PhoneMediaModel.seekTarget(-5, 100))
        assertEquals(100, PhoneMediaModel.seekTarget(500, 100))

        val track = PhoneTrack("p", "App", "Song", "Artist", "", true, 10_000, 0, true, 1.0, 0)
        // A playing track at 10_000 with rate 1.0 advances to 14_000 after 4_000 ms.
        assertEquals(14_000, PhoneMediaModel.advance(track, 0, 4_000)!!.posMs)
        // Position 14_800 is close to the expected 14_000, so it is not worth sending. A jump to
        // 60_000 is sent, and a title change is sent even at an elapsed time of 0.
        assertFalse(PhoneMediaModel.worthSending(track, 0, track.copy(posMs = 14_800), 4_000))
        assertTrue(PhoneMediaModel.worthSending(track, 0, track.copy(posMs = 60_000), 4_000))
        assertTrue(PhoneMediaModel.worthSending(track, 0, track.copy(title = "Next"), 0))

        // The window holds 100 entries and starts 10 before the active index. It is moved back to
        // fit within 250 entries, so 245 gives 150 until 250. With no active index it starts at 0.
        assertEquals(110 until 210, PhoneMediaModel.queueWindow(250, 120))
        assertEquals(150 until 250, PhoneMediaModel.queueWindow(250, 245))
        assertEquals(0 until 100, PhoneMediaModel.queueWindow(250, -1))
        val items = (1L..150L).map { QueueEntry(it, "t$it", "") }
        // Active id 999 is not in the list, so active is null and the items start from the
        // beginning of the list.
        val queue = JSONObject(PhoneMediaModel.queueJson(track, "Mix", 999, items))
        assertTrue(queue.isNull("active"))
        assertEquals("1", queue.getJSONArray("items").getJSONObject(0).getString("id"))
        // A queue id must parse as a single number; spaces around it are trimmed.
        assertEquals(null, PhoneMediaModel.queueId("1-2"))
        assertEquals(-7L, PhoneMediaModel.queueId(" -7 "))
        // 7 of 15 steps is 46.7 %, which rounds to 47. A stream with 0 steps gives step 0.
        assertEquals(47, PhoneMediaModel.volumePercent(7, 15))
        assertEquals(0, PhoneMediaModel.volumeStep(50, 0))
        // quote produces a JSON string literal with quotes and newlines escaped.
        assertEquals("\"a\\\"b\\n\"", PhoneMediaModel.quote("a\"b\n"))
        // cut limits the text to 300 characters.
        assertEquals(300, PhoneMediaModel.cut(" " + "x".repeat(400)).length)
    }
}
