/*
 * Tests the panel's /agent/ proxy and AgentLink's read-timeout parsing. The first test pairs,
 * opens the panel, and fetches /api/state through the page's proxy path, checking status, type,
 * encoding, caching and the agent's reply. It then checks what the proxy does without the panel
 * header, and what it answers once the agent is closed. The second test checks that timeout values
 * are kept within bounds.
 */
package net.valneria.phonebox.deskpanel

import host.PanelHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: the page's /agent/ requests go to the selected computer through AgentLink. */
@RunWith(RobolectricTestRunner::class)
class ProxyTest : AgentTestBase() {
    @Test
    fun panelRequestsReachTheAgent() {
        pair()
        val host = panel()
        val state = host.agent("/api/state")!!
        assertEquals(200, state.statusCode)
        assertEquals("application/json", state.mimeType)
        assertEquals("utf-8", state.encoding)
        assertEquals("no-store", state.responseHeaders["Cache-Control"])
        assertTrue(PanelHost.body(state).contains("\"name\":\"Desk PC\""))

        // Script that does not carry the panel header is refused; a listed image path is not, and
        // gets a sandboxing policy.
        assertEquals(403, host.request("http://appassets.androidplatform.net/agent/api/state", panel = false)!!.statusCode)
        // The listed image path gets through without the panel header and reaches the agent, which
        // answers 404 here. The response must still carry nosniff and a Content-Security-Policy
        // that ends in sandbox.
        val art = host.request("http://appassets.androidplatform.net/agent/api/art", panel = false)!!
        assertEquals(404, art.statusCode)
        assertEquals("nosniff", art.responseHeaders["X-Content-Type-Options"])
        assertTrue(art.responseHeaders["Content-Security-Policy"]!!.endsWith("sandbox"))

        // Closing the agent leaves the phone paired but with no route to it. The proxy is expected
        // to answer 503 with an offline JSON body, and the bridge to report the transport as
        // "none".
        agent.close()
        val offline = host.agent("/api/state")!!
        assertEquals(503, offline.statusCode)
        assertEquals("""{"error":"offline"}""", PanelHost.body(offline))
        assertEquals("none", host.bridge.transport(host.key))
    }

    @Test
    fun panelTimeoutsStayInBounds() {
        // Worked cases: 15000 is in range and kept. 5 is raised to the 1000 floor, and 900000 is
        // cut to the 60000 ceiling. Text that is not a number falls back to 4000 for /api/state,
        // while a missing value gives 8000 for /api/stream, so the default depends on the path.
        assertEquals(15_000, AgentLink.panelReadTimeout("15000", "/api/state"))
        assertEquals(1_000, AgentLink.panelReadTimeout("5", "/api/state"))
        assertEquals(60_000, AgentLink.panelReadTimeout("900000", "/api/state"))
        assertEquals(4_000, AgentLink.panelReadTimeout("soon", "/api/state"))
        assertEquals(8_000, AgentLink.panelReadTimeout(null, "/api/stream"))
    }
}
