package net.valneria.phonebox.deskpanel

import agent.AgentStandIn
import agent.LanProxy
import android.app.Application
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import host.PanelHost
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the agent stand-in and the LAN stand-in on this machine for each test. */
abstract class AgentTestBase {
    lateinit var agent: AgentStandIn
    private lateinit var proxy: LanProxy
    private val opened = ArrayList<ActivityController<*>>()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startAgent() {
        agent = AgentStandIn("Desk PC", "10.0.2.2", 0, 0)
        proxy = LanProxy(agent.lanHost, 0)
        proxy.install()
    }

    @After
    fun stopAgent() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        agent.close()
        proxy.close()
    }

    /** Pairs [pc] as the app does after the dialog, through AgentLink.claim. */
    fun pair(pc: AgentStandIn = agent) {
        val link = AgentLink(app)
        try { assertNull(link.claim(AgentLink.PairLink.parse(Uri.parse(pc.pairingLink()))!!)) } finally { link.close() }
    }

    /** MainActivity with its panel loaded (the storage move already done). */
    fun panel(intent: Intent? = null): PanelHost {
        app.getSharedPreferences("panel-ui", Context.MODE_PRIVATE).edit().putBoolean("storage-moved-to-http", true).commit()
        return launch(intent).also { it.finishLoading() }
    }

    /** MainActivity started as a launcher would, its loads not yet served; it is closed after the test. */
    fun launch(intent: Intent? = null): PanelHost {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        opened += controller
        return PanelHost(controller.get())
    }

    /** Another app on the phone with an exported (or not) launcher activity. */
    fun installApp(pkg: String, label: String, activity: String, exported: Boolean = true) {
        val appInfo = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label }
        val info = ActivityInfo().apply {
            packageName = pkg; name = activity; this.exported = exported; applicationInfo = appInfo; nonLocalizedLabel = label
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        pm.addOrUpdateActivity(info)
        pm.addIntentFilterForActivity(ComponentName(pkg, activity),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}
