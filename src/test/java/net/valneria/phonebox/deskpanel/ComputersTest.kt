package net.valneria.phonebox.deskpanel

import agent.AgentStandIn
import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import host.PanelHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.Inet4Address
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.util.Collections

/** Job 5: the computers list, selection, forgetting, their look and the connection settings. */
@RunWith(RobolectricTestRunner::class)
class ComputersTest : AgentTestBase() {
    @Test
    fun listSelectLookAndForget() {
        // The second agent uses the first agent's LAN host, and use closes it when the block ends.
        AgentStandIn("Laptop", agent.lanHost, 0, 0).use { second ->
            pair()
            // The laptop is paired last, so it is the active computer, which the first list
            // assertion expects.
            pair(second)
            val host = panel()
            val key = host.key
            // Parses the bridge's JSON array again on every call, so each assertion sees the state
            // after the latest change.
            fun pcs() = JSONArray(host.bridge.pcs(key)).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            assertEquals(listOf("Desk PC" to false, "Laptop" to true), pcs().map { it.getString("name") to it.getBoolean("active") })

            host.bridge.selectPc(key, agent.fingerprint)
            // Selecting a computer reloads the web view; waiting for that reload keeps the next
            // checks from running before the switch is done.
            PanelHost.until { shadowOf(host.web).reloadInvocations > 0 }
            assertTrue(pcs().first { it.getString("name") == "Desk PC" }.getBoolean("active"))
            assertTrue(PanelHost.body(host.agent("/api/state")).contains("Desk PC"))

            // The colour must be in # hex form. Lower case is accepted and read back upper-cased.
            // A colour name or an unknown fingerprint returns false and leaves the stored look as
            // it was, as the read of #12AB34 below shows.
            assertTrue(host.bridge.setPcLook(key, second.fingerprint, "laptop", "#12ab34"))
            assertFalse(host.bridge.setPcLook(key, second.fingerprint, "laptop", "green"))
            assertFalse(host.bridge.setPcLook(key, "unknown", "laptop", "#123456"))
            assertEquals("#12AB34", pcs().first { it.getString("name") == "Laptop" }.getJSONObject("look").getString("color"))

            host.bridge.forgetPc(key, second.fingerprint)
            assertEquals(listOf("Desk PC"), pcs().map { it.getString("name") })
        }
    }

    @Test
    fun connectionSettingsSaveManualHostsAndSearch() {
        pair()
        val host = panel()
        host.bridge.connectionSettings(host.key)
        PanelHost.until { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog content is a ScrollView around one column. The host field is the column's
        // second child and the auto-search box its third, so these indexes must follow any change
        // to the layout.
        val column = (shadowOf(dialog).view as ScrollView).getChildAt(0) as LinearLayout
        val field = column.getChildAt(1) as EditText
        val auto = column.getChildAt(2) as CheckBox
        assertTrue(auto.isChecked)
        // Unticking auto-search is saved at once, before any button is pressed; the AgentLink
        // opened and closed here already reads it as false.
        auto.performClick()
        assertFalse(AgentLink(app).also { it.close() }.autoSearch)

        // Manual hosts are given as a comma list and read back without the spaces. The address
        // from pairing is kept in a separate paired list.
        field.setText("10.0.2.2, desk-pc.lan")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(PanelHost.until { ShadowToast.getTextOfLatestToast()?.toString() == app.getString(R.string.conn_saved) })
        val info = AgentLink(app).let { l -> l.connectionInfo().also { l.close() } }!!
        assertEquals(listOf("10.0.2.2", "desk-pc.lan"), info.manual)
        assertEquals(listOf("10.0.2.2"), info.paired)

        host.bridge.connectionSettings(host.key)
        PanelHost.until { ShadowAlertDialog.getLatestAlertDialog() !== dialog }
        val again = ShadowAlertDialog.getLatestAlertDialog()
        ((shadowOf(again).view as ScrollView).getChildAt(0) as LinearLayout).getChildAt(1).let { (it as EditText).setText("no such host!") }
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(PanelHost.until { ShadowToast.getTextOfLatestToast()?.toString() == app.getString(R.string.conn_invalid) })

        // This machine has no Wi-Fi or Ethernet LAN, so a search finds nothing and says so.
        host.bridge.connectionSettings(host.key)
        PanelHost.until { ShadowAlertDialog.getLatestAlertDialog() !== again }
        // The neutral button starts a search.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertTrue(PanelHost.until { ShadowToast.getTextOfLatestToast()?.toString() == app.getString(R.string.conn_not_found) })
    }

    @Test
    fun searchFindsTheComputerPastAddressesThatRefuse() {
        pair()
        // A Wi-Fi /24 whose other addresses refuse at once; the computer answers at 127.0.0.1.
        val own = mock(Inet4Address::class.java)
        `when`(own.address).thenReturn(byteArrayOf(127, 0, 0, 9))
        // isSiteLocalAddress is forced to true because a real 127 address would report false, so
        // this interface counts as a LAN address.
        `when`(own.isSiteLocalAddress).thenReturn(true)
        val ia = mock(InterfaceAddress::class.java)
        `when`(ia.address).thenReturn(own)
        `when`(ia.networkPrefixLength).thenReturn(24)
        val nic = mock(NetworkInterface::class.java)
        `when`(nic.isUp).thenReturn(true)
        `when`(nic.name).thenReturn("wlan0")
        `when`(nic.interfaceAddresses).thenReturn(listOf(ia))
        // The static mock holds only inside use, so the AgentLink is created, used and closed
        // within this block.
        mockStatic(NetworkInterface::class.java).use { nics ->
            nics.`when`<Any> { NetworkInterface.getNetworkInterfaces() }.thenReturn(Collections.enumeration(listOf(nic)))
            val link = AgentLink(app)
            try {
                assertEquals("127.0.0.1", link.discover(agent.fingerprint))
                // A successful discovery is also stored and reported as connectionInfo().found.
                assertEquals("127.0.0.1", link.connectionInfo()!!.found)
            } finally { link.close() }
        }
    }

    @Test
    fun searchBackOffPacesPerNetwork() {
        val pace = SearchBackOff()
        assertTrue(pace.mayStart("home", 0))
        pace.started(0)
        pace.finished("home", false)
        // After the first failed search, the same network waits 45_000 ms. After the second it
        // waits 90_000 ms, so the wait doubles with each failure. waitMs(4) is 360_000, eight
        // times 45_000, and waitMs(9) is held at 600_000.
        assertFalse(pace.mayStart("home", 44_999))
        assertTrue(pace.mayStart("home", 45_000))
        pace.started(45_000)
        pace.finished("home", false)
        assertFalse(pace.mayStart("home", 45_000 + 89_999))
        // Another network starts afresh.
        assertTrue(pace.mayStart("office", 45_000 + 45_000))
        assertEquals(600_000, SearchBackOff.waitMs(9))
        assertEquals(360_000, SearchBackOff.waitMs(4))
    }

    @Test
    fun lookupOnceAsksAgainOnlyForAnotherKey() {
        val asked = ArrayList<String>()
        // The lookup records every key it is asked for, so asked shows when a cached result was
        // reused instead of being looked up again.
        val once = LookupOnce { asked += it; if (it == "a") "found" else null }
        assertEquals("found", once.get("a"))
        assertEquals("found", once.get("a"))
        assertNull(once.get("b"))
        // A null result is cached as well, so the second get("b") does not ask again. Only
        // forget() clears the cache, which gives the final record a, b, b.
        assertNull(once.get("b"))
        once.forget()
        assertNull(once.get("b"))
        assertEquals(listOf("a", "b", "b"), asked)
    }
}
