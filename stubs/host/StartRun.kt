/*
 * The start of the app in Robolectric, its host here, as a launcher would start it, against the
 * agent stand-in: MainActivity with the real classes, pointed by settings at the stand-in (the
 * LAN proxy for Wi-Fi, the USB "base" setting for USB), pairs through the pairing link, loads the
 * panel, and prints what it loaded and what came back from the agent. Run by Start; not a test.
 */
package host

import agent.AgentStandIn
import agent.LanProxy
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import net.valneria.phonebox.deskpanel.MainActivity
import net.valneria.phonebox.deskpanel.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun start() {
        AgentStandIn("Desk PC", System.getProperty("agent.lanHost", "10.0.2.2"), 0, 0).use { agent ->
            LanProxy(agent.lanHost, 0).use { proxy ->
                proxy.install()
                println("agent stand-in: Wi-Fi port ${agent.wifiPort()}, USB port ${agent.usbPort()}, LAN proxy ${proxy.port()}")
                println("pairing link: ${agent.pairingLink()}")
                val app = RuntimeEnvironment.getApplication()
                app.getSharedPreferences("usb", Context.MODE_PRIVATE).edit()
                    .putString("base", "https://localhost:${agent.usbPort()}").commit()

                val launch = Intent(Intent.ACTION_VIEW, Uri.parse(agent.pairingLink()))
                    .setClassName(app, MainActivity::class.java.name)
                val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
                val host = PanelHost(controller.get())
                for ((url, what) in host.finishLoading()) println("loaded $url: $what")

                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                println("pairing dialog: ${ShadowAlertDialog.getLatestDialog()?.let { org.robolectric.Shadows.shadowOf(it as AlertDialog).message }}")
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                PanelHost.until { ShadowToast.getTextOfLatestToast()?.toString() == app.getString(R.string.pair_done, agent.name) }
                println("pairing: ${ShadowToast.getTextOfLatestToast()}")
                println("computers: ${host.bridge.pcs(host.key)}")

                val state = host.agent("/api/state")
                println("GET /agent/api/state -> ${state?.statusCode}: ${PanelHost.body(state)}")
                host.bridge.trackpad(host.key, "move", 12f, -4f, 0f)
                host.bridge.trackpad(host.key, "click", 0f, 0f, 0f)
                PanelHost.until { agent.trackpadEvents().size >= 2 }
                println("trackpad at the agent: ${agent.trackpadEvents()} over route ${host.bridge.transport(host.key)}")
                PanelHost.until { host.script?.contains("onAgentStream") == true }
                println("stream to the page: ${host.script}")

                // The agent hands over its USB pin the way it wakes the panel; the panel then uses USB.
                controller.newIntent(Intent().putExtra("usbPin", agent.fingerprint))
                val overUsb = host.agent("/api/state")
                println("over ${host.bridge.transport(host.key)}: ${overUsb?.statusCode} ${PanelHost.body(overUsb)}")
                controller.pause().stop().destroy()
                println("stopped")
            }
        }
    }
}
