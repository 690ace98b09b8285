/*
 * Tests wake-on-LAN from both ends. A paired link learns the computer's MACs from /api/wake/macs,
 * and WakePacket parses, filters and formats MAC text and builds magic packets. LanLink and
 * NetCandidate decide which local links and networks can reach the computer. burst sends the
 * packets through injected send and pause functions, so rounds, interruption and send failures can
 * be counted without a network.
 */
package net.valneria.phonebox.deskpanel

import java.net.Inet4Address
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import host.PanelHost

/** Job 7: wake-on-LAN, from the MACs the computer reports to the packets on the phone's links. */
@RunWith(RobolectricTestRunner::class)
class WakeTest : AgentTestBase() {
    private fun v4(text: String) = InetAddress.getByName(text) as Inet4Address

    @Test
    fun learnsTheMacsAndWakesOnlyWhereItCan() {
        pair()
        val host = panel()
        // A Wi-Fi answer makes the phone ask /api/wake/macs; the MACs are what the agent sent.
        assertEquals(200, host.agent("/api/state")!!.statusCode)
        val link = AgentLink(app)
        try {
            val pc = link.activePc()!!
            val fromAgent = WakePacket.macsFrom(JSONObject(PanelHost.body(host.agent("/api/wake/macs"))).getJSONArray("macs"))
            // The MACs stored for the computer must be exactly what macsFrom makes of the agent's
            // list, or empty when that gives null.
            assertEquals(fromAgent ?: emptyList<String>(), pc.macs)
            // This machine has no Wi-Fi or Ethernet LAN link, so there is nowhere to send a wake.
            assertFalse(link.canWake())
            assertFalse(link.wake(pc.id))
            assertFalse(link.wake("unknown"))
        } finally {
            link.close()
        }
        assertFalse(host.bridge.canWake(host.key))
        assertFalse(host.bridge.wakePc("wrong", agent.fingerprint))
    }

    @Test
    fun macsAndPackets() {
        // Dashes, colons or no separators are accepted, and output is upper case with colons.
        // All-zero and all-FF addresses and a five-byte address are rejected.
        val mac = WakePacket.parseMac("aa-bb-cc-dd-ee-ff")!!
        assertEquals("AA:BB:CC:DD:EE:FF", WakePacket.format(mac))
        assertArrayEquals(mac, WakePacket.parseMac("AABBCCDDEEFF"))
        assertNull(WakePacket.parseMac("00:00:00:00:00:00"))
        assertNull(WakePacket.parseMac("FF:FF:FF:FF:FF:FF"))
        assertNull(WakePacket.parseMac("AA:BB:CC:DD:EE"))
        // macsFrom normalises each entry and drops junk and duplicates, keeping first-seen order.
        // Six valid MACs are cut to 4, and a list with none valid gives null rather than an empty
        // list.
        assertEquals(listOf("AA:BB:CC:DD:EE:FF", "01:02:03:04:05:06"),
            WakePacket.macsFrom(JSONArray(listOf("aa-bb-cc-dd-ee-ff", "AA:BB:CC:DD:EE:FF", "junk", "010203040506"))))
        assertEquals(4, WakePacket.macsFrom(JSONArray((1..6).map { "02:00:00:00:00:0$it" }))!!.size)
        assertNull(WakePacket.macsFrom(JSONArray(listOf("junk"))))
        // A magic packet is 6 bytes of 0xFF followed by the MAC 16 times: 6 + 16 × 6 = 102 bytes,
        // so the last copy sits at 96 to 101.
        val packet = WakePacket.build(mac)
        assertEquals(102, packet.size)
        assertTrue(packet.take(6).all { it == 0xFF.toByte() })
        assertArrayEquals(mac, packet.copyOfRange(96, 102))
    }

    @Test
    fun linksNetworksAndBursts() {
        val home = LanLink(v4("192.168.1.7"), v4("192.168.1.255"), "wlan0", 24)
        val vpn = LanLink(v4("10.8.0.2"), null, "eth1", 16)
        assertTrue(home.contains(v4("192.168.1.200")))
        assertFalse(home.contains(v4("192.168.2.1")))
        assertEquals(listOf(vpn), WakePacket.linksOnOwnNetwork(listOf("10.8.44.1", "host.lan"), listOf(home, vpn)))
        assertTrue(WakePacket.linksOnOwnNetwork(listOf("host.lan"), listOf(home)).isEmpty())
        // Both candidates hold the link's address, and the one on the link's interface, wlan0,
        // wins.
        assertEquals("net-a", WakePacket.networkOwning(home, listOf(
            NetCandidate("net-b", "wlan1", listOf(v4("192.168.1.7"))),
            NetCandidate("net-a", "wlan0", listOf(v4("192.168.1.7"))))))

        val sent = ArrayList<Pair<String, String>>()
        val count = WakePacket.burst(listOf(WakePacket.parseMac("02:00:00:00:00:01")!!), listOf(home, vpn),
            send = { link, to, _ -> sent += link.name to to.hostAddress!! },
            pause = {})
        assertEquals(9, count)
        assertEquals(listOf("wlan0" to "255.255.255.255", "wlan0" to "192.168.1.255", "eth1" to "255.255.255.255"), sent.take(3))
        // A pause that throws InterruptedException stops the burst after its first send, so it
        // returns 1.
        val early = WakePacket.burst(listOf(WakePacket.parseMac("02:00:00:00:00:01")!!), listOf(vpn),
            send = { _, _, _ -> }, pause = { throw InterruptedException() })
        assertEquals(1, early)
        // Failed sends are not counted, and each one is handed to failed: 0 sent and 3 failures
        // for one MAC on one link.
        val failures = ArrayList<Exception>()
        assertEquals(0, WakePacket.burst(listOf(WakePacket.parseMac("02:00:00:00:00:01")!!), listOf(vpn),
            send = { _, _, _ -> error("down") }, pause = {}, failed = { failures += it }))
        assertEquals(3, failures.size)
    }
}
