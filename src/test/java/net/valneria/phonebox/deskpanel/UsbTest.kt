/*
 * Tests AgentLink's USB route. The "usb" preferences' base is pointed at the agent's USB port on
 * localhost, and the agent's certificate fingerprint is used as the pin. After each test, UsbKey's
 * cached pin and key are cleared by reflection. It also covers UsbProbe sorting a port as
 * reachable, refused or stalled, and UsbHealth's time-limited memory of good and bad answers.
 */
package net.valneria.phonebox.deskpanel

import android.content.Context
import android.content.Intent
import host.PanelHost
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: the agent over USB at the loopback base, pinned, with the phone's USB key. */
@RunWith(RobolectricTestRunner::class)
class UsbTest : AgentTestBase() {
    private fun pointUsbAtTheStandIn() {
        // commit() writes synchronously, so the base is in place before the panel or link reads
        // it.
        app.getSharedPreferences("usb", Context.MODE_PRIVATE).edit()
            .putString("base", "https://localhost:${agent.usbPort()}").commit()
    }

    @After
    fun forgetCachedPin() {
        // UsbKey keeps the pin and key for the process; the next test starts without them.
        for (name in listOf("cached", "cachedPin")) UsbKey::class.java.getDeclaredField(name).apply { isAccessible = true }.set(UsbKey, null)
    }

    @Test
    fun reachesTheAgentOverUsbWithThePinFromTheAgent() {
        pointUsbAtTheStandIn()
        // The usbPin extra gives the panel the agent's fingerprint as the certificate pin to
        // trust.
        val host = panel(Intent().putExtra("usbPin", agent.fingerprint))
        val state = host.agent("/api/state")!!
        assertEquals(200, state.statusCode)
        assertTrue(PanelHost.body(state).contains("Desk PC"))
        assertEquals("usb", host.bridge.transport(host.key))
        // agent.usbKey() is the bearer the agent took over USB, and it must equal the phone's own
        // UsbKey.
        assertEquals(UsbKey.get(app), agent.usbKey())
        // The agent re-reads the pairing over USB: the phone now knows the computer for Wi-Fi too.
        assertTrue(PanelHost.until { host.bridge.pcs(host.key).contains(agent.fingerprint) })
    }

    @Test
    fun aWrongPinOrNoPinKeepsUsbClosed() {
        pointUsbAtTheStandIn()
        // Text that is not hex is refused and no pin is stored. A well-formed 64-hex-digit pin
        // that is not the agent's fingerprint is accepted, but the request then ends in 503 with
        // route NONE, and no key ever reaches the agent.
        assertFalse(UsbKey.setPin(app, "NOT-HEX"))
        assertNull(UsbKey.pin(app))
        assertTrue(UsbKey.setPin(app, "0".repeat(64)))
        val link = AgentLink(app)
        try {
            assertEquals(503, link.request("GET", "/api/state").code)
            assertEquals(AgentLink.Route.NONE, link.route)
            assertNull(agent.usbKey())
        } finally {
            link.close()
        }
        // UsbKey.get makes a key of at least 32 characters and hands back the same one on each
        // call.
        assertTrue(UsbKey.get(app).length >= 32)
        assertEquals(UsbKey.get(app), UsbKey.get(app))
    }

    @Test
    fun probeSortsPeers() {
        // The pinned factory is taken from a link that is closed at once, and is then used on its
        // own.
        val pinned = AgentLink(app).let { l -> l.getPinnedFactory(agent.fingerprint).also { l.close() } }
        assertEquals(UsbProbe.Result.REACHABLE, UsbProbe.check(pinned, "localhost", agent.usbPort()))
        // The port comes from a socket that was opened and closed, so nothing listens there and
        // the probe gives REFUSED. A socket that accepts but never completes the handshake within
        // 200 ms is STALLED. So is the real agent under a factory pinned to another fingerprint.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(UsbProbe.Result.REFUSED, UsbProbe.check(pinned, "localhost", closedPort))
        ServerSocket(0).use { silent ->
            assertEquals(UsbProbe.Result.STALLED, UsbProbe.check(pinned, "localhost", silent.localPort, handshakeMs = 200))
        }
        val other = AgentLink(app).let { l -> l.getPinnedFactory("1".repeat(64)).also { l.close() } }
        assertEquals(UsbProbe.Result.STALLED, UsbProbe.check(other, "localhost", agent.usbPort()))
    }

    @Test
    fun healthRemembersAnswersForAWhile() {
        var now = 1_000L
        // The clock is the lambda over now. down() at 1000 holds for 15000 ms, so decide() is
        // false up to 15999 and null again at 16000. ok() gives true. unsure() clears an ok, but a
        // later down survives an unsure.
        val health = UsbHealth(okForMs = 10_000, downForMs = 15_000) { now }
        assertNull(health.decide())
        health.down()
        now = 15_999
        assertEquals(false, health.decide())
        now = 16_000
        assertNull(health.decide())
        health.ok()
        assertEquals(true, health.decide())
        health.unsure()
        assertNull(health.decide())
        health.down()
        health.unsure()
        assertEquals(false, health.decide())
    }
}
