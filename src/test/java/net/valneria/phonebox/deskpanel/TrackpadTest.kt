/*
 * Checks that trackpad input reaches a paired agent through the panel bridge and through
 * TrackpadSocket's open request. It judges the result by the agent's trackpadEvents() and the
 * pointer in /api/state.
 */
package net.valneria.phonebox.deskpanel

import host.PanelHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: trackpad gestures reach the agent, over the open request or by HTTP, none lost. */
@RunWith(RobolectricTestRunner::class)
class TrackpadTest : AgentTestBase() {
    @Test
    fun gesturesReachTheAgent() {
        pair()
        val host = panel()
        // Before the real moves, an unknown type, a wrong key and a NaN delta are sent. The 20
        // moves are spaced 20 ms apart.
        host.bridge.trackpad(host.key, "dance", 1f, 1f, 0f)
        host.bridge.trackpad("wrong", "move", 1f, 1f, 0f)
        host.bridge.trackpad(host.key, "move", Float.NaN, 2f, 0f)
        repeat(20) {
            host.bridge.trackpad(host.key, "move", 3f, 4f, 0f)
            Thread.sleep(20)
        }
        host.bridge.trackpad(host.key, "click", 0f, 0f, 0f)
        assertTrue(PanelHost.until { "click" in agent.trackpadEvents() })
        // 20 moves of (3, 4) make 60 and 80. The 2 beyond 80 in y can only come from the NaN move,
        // so its dy of 2 is expected to arrive while its NaN dx adds nothing. Neither the
        // wrong-key move nor "dance" may count.
        val pointer = JSONObject(PanelHost.body(host.agent("/api/state"))).getJSONObject("pointer")
        assertEquals(60.0, pointer.getDouble("x"), 0.01)
        assertEquals(82.0, pointer.getDouble("y"), 0.01)
        assertEquals(1, pointer.getInt("clicks"))
        assertFalse("dance" in agent.trackpadEvents())
    }

    @Test
    fun theOpenRequestCarriesEventsOnceOpen() {
        pair()
        val link = AgentLink(app)
        try {
            val socket = TrackpadSocket(link)
            // The first send finds nothing open and starts opening it.
            assertFalse(socket.send("move", 1f, 1f, 0f))
            // until retries send until the request is open. The agent's list must then be just the
            // click, so the first move was dropped, not queued.
            assertTrue(PanelHost.until { socket.send("click", 0f, 0f, 0f) })
            assertTrue(PanelHost.until { agent.trackpadEvents() == listOf("click") })
            // Once closed, the socket refuses sends again.
            socket.close()
            assertFalse(socket.send("move", 1f, 1f, 0f))
        } finally {
            link.close()
        }
    }
}
