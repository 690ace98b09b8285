package net.valneria.phonebox.deskpanel

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import host.PanelHost

/** Job 4: pairing from a link, the pinned claim, and the failures the user is told about. */
@RunWith(RobolectricTestRunner::class)
class PairingTest : AgentTestBase() {
    /**
     * Parses a copy of the agent's link after the given edit, and asserts that the edited link
     * still parses.
     */
    private fun link(edit: (String) -> String) = AgentLink.PairLink.parse(Uri.parse(edit(agent.pairingLink())))!!

    @Test
    fun pairsFromTheLinkAfterTheDialog() {
        val host = panel(Intent(Intent.ACTION_VIEW, Uri.parse(agent.pairingLink())))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        // The dialog names the computer and shows the first four fingerprint characters in upper
        // case.
        assertTrue(message.contains("Desk PC") && message.contains(agent.fingerprint.take(4).uppercase()))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(PanelHost.until { ShadowToast.getTextOfLatestToast()?.toString() == app.getString(R.string.pair_done, "Desk PC") })
        val pcs = JSONArray(host.bridge.pcs(host.key))
        assertEquals(agent.fingerprint, pcs.getJSONObject(0).getString("id"))
        // After pairing, the agent's state endpoint answers with status 200 through the panel
        // host.
        assertEquals(200, host.agent("/api/state")!!.statusCode)
    }

    @Test
    fun aRefusedCodeIsShown() {
        // The code is replaced with one the agent refuses; the panel still asks for confirmation
        // before claiming.
        panel(Intent(Intent.ACTION_VIEW, Uri.parse(agent.pairingLink().replace("code=${agent.code}", "code=999999x"))))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(PanelHost.until {
            ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == app.getString(R.string.pair_failed_title)
        })
        assertEquals(app.getString(R.string.pair_failed_code, "Desk PC"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun claimFailures() {
        val claim = AgentLink(app)
        try {
            val otherPin = "ab".repeat(32)
            assertEquals(AgentLink.PairFailure.WrongCertificate("Desk PC"),
                claim.claim(link { it.replace(agent.fingerprint, otherPin) }))
            val away = link { it.replace("hosts=10.0.2.2", "hosts=10.0.2.3") }
            // Pointing the only host at an address where nothing answers gives Unreachable, with
            // the list of hosts that were tried.
            val unreachable = claim.claim(away)
            assertEquals(AgentLink.PairFailure.Unreachable("Desk PC", listOf("10.0.2.3")), unreachable)
            assertEquals(app.getString(R.string.pair_failed_unreachable, "Desk PC", "10.0.2.3"), unreachable!!.message(app))
            // A failed claim does not set an active computer.
            assertNull(claim.activePc())
        } finally {
            claim.close()
        }
    }

    @Test
    fun linkParsing() {
        val good = "v=1&fp=${"0f".repeat(32)}&port=8766&code=123456&hosts=192.168.1.9,8.8.8.8"
        val parsed = AgentLink.PairLink.parse(Uri.parse("phonebox://pair?$good"))!!
        // Hosts outside the local ranges are dropped, and a link with no local host left is
        // refused.
        assertEquals(listOf("192.168.1.9"), parsed.hosts)
        // A link without a name calls the computer "your computer".
        assertEquals("your computer", parsed.pc)
        // The check text is the first eight fingerprint characters, upper-cased and split into two
        // groups of four.
        assertEquals("0F0F 0F0F", parsed.check)
        // The same fields are read from the pairing page's fragment, where name sets the
        // computer's name.
        val page = AgentLink.PairLink.parse(Uri.parse("https://pairing-page.example/phonebox/pair#$good&name=Office"))!!
        assertEquals("Office", page.pc)
        // Each bad link breaks one rule: the version, a hex fingerprint, a nonzero port, the code
        // length, having a local host, the page's host, or the pair path.
        for (bad in listOf(
            "phonebox://pair?" + good.replace("v=1", "v=2"),
            "phonebox://pair?" + good.replace("fp=0f", "fp=0g"),
            "phonebox://pair?" + good.replace("port=8766", "port=0"),
            "phonebox://pair?" + good.replace("code=123456", "code=12"),
            "phonebox://pair?" + good.replace("192.168.1.9,", ""),
            "https://elsewhere.example/phonebox/pair#$good",
            "phonebox://other?$good",
        )) assertNull(bad, AgentLink.PairLink.parse(Uri.parse(bad)))
        // 172.31 is inside the private 172 block and 172.32 is outside it. 100.127 falls in the
        // shared carrier range, loopback does not count as local, and an octet above 255 fails.
        assertTrue(AgentLink.PairLink.isLocalAddress("172.31.0.1"))
        assertTrue(AgentLink.PairLink.isLocalAddress("100.127.3.4"))
        assertFalse(AgentLink.PairLink.isLocalAddress("172.32.0.1"))
        assertFalse(AgentLink.PairLink.isLocalAddress("127.0.0.1"))
        assertFalse(AgentLink.PairLink.isLocalAddress("10.0.0.256"))
    }
}
