package net.valneria.phonebox.deskpanel

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.provider.Settings
import host.PanelHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Jobs 14 and 15: the phone's apps listed and launched, and the app updated from the agent. */
@RunWith(RobolectricTestRunner::class)
class AppsTest : AgentTestBase() {
    @Test
    fun phoneAppsAreListedWithIconsAndLaunched() {
        installApp("com.example.notes", "Notes", "com.example.notes.Main")
        installApp("com.example.hidden", "Hidden", "com.example.hidden.Main", exported = false)
        val host = panel()
        assertEquals("[]", host.bridge.phoneApps("wrong"))
        assertTrue(PanelHost.until { host.bridge.phoneApps(host.key) != "null" })
        val apps = JSONArray(host.bridge.phoneApps(host.key))
        assertEquals(1, apps.length())
        assertEquals("com.example.notes", apps.getJSONObject(0).getString("id"))
        assertEquals("Notes", apps.getJSONObject(0).getString("name"))
        assertEquals("window.dispatchEvent(new Event('phoneapps'))", host.script)
        val icon = host.request("https://appassets.androidplatform.net/phoneicons/com.example.notes.png")
        assertEquals("image/png", icon?.mimeType)

        assertTrue(host.bridge.launchApp(host.key, "com.example.notes"))
        assertEquals(ComponentName("com.example.notes", "com.example.notes.Main"),
            shadowOf(app).nextStartedActivity.component)
        assertFalse(host.bridge.launchApp(host.key, "com.example.hidden"))
        assertFalse(host.bridge.launchApp(host.key, app.packageName))
        assertFalse(host.bridge.launchApp(host.key, "not a package"))
    }

    @Test
    fun launcherRulesPickTheFirstValidActivityAndStaleIcons() {
        val candidates = listOf("a.b" to "a.b.Z", "a.b" to "a.b.M", "a.b" to "bad name", "c.d" to "c.d.A")
        assertEquals("a.b.M", PhoneAppRules.launchActivity("a.b", "own.app", candidates))
        assertNull(PhoneAppRules.launchActivity("own.app", "own.app", listOf("own.app" to "own.app.A")))
        assertNull(PhoneAppRules.launchActivity("e.f", "own.app", candidates))
        assertFalse(PhoneAppRules.isPackageName("single"))
        assertFalse(PhoneAppRules.isPackageName("a." + "b".repeat(254)))
        assertEquals(listOf("gone.app.png", "junk.txt"),
            PhoneAppRules.staleIconFiles(listOf("kept.app.png", "gone.app.png", "junk.txt", "versions.json"),
                setOf("kept.app"), "versions.json"))
        assertEquals("a.b", PhoneAppRules.iconPackage("/a.b.png"))
        assertNull(PhoneAppRules.iconPackage("/../x.png"))
    }

    @Test
    fun updateAsksForInstallPermissionThenDownloadsAndInstalls() {
        pair()
        val host = panel()
        fun update(last: String) {
            host.bridge.updateApp(host.key)
            assertTrue(PanelHost.until { host.script == "window.onAppUpdate && window.onAppUpdate(\"$last\")" })
        }
        update("permission")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        update("none")
        agent.apk = build(60)
        update("failed") // the same version code is no update

        agent.apk = build(61)
        val states = CopyOnWriteArrayList<String>()
        AppUpdate.onState = { states += it }
        host.bridge.updateApp(host.key)
        val installer = app.packageManager.packageInstaller
        // The download is deleted once the session is committed.
        assertTrue(PanelHost.until { installer.allSessions.isNotEmpty() && !download.exists() })
        assertEquals("downloading", states.first())
        val session = installer.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)

        // The installer asks for the user's confirmation through the session's status broadcast.
        val status = PendingIntent.getBroadcast(app, session.sessionId,
            Intent(app, AppUpdate.Receiver::class.java).setAction("net.valneria.phonebox.deskpanel.APP_UPDATE_STATUS"),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        status.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        assertTrue(PanelHost.until { states.last() == "confirm" })
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
        AppUpdate.onPanelResumed()
        assertEquals("idle", states.last())
    }

    @Test
    fun updateAttemptsHoldOneSlotAndIgnoreSupersededAttempts() {
        var now = 0L
        val attempts = UpdateAttempts(runningStaleMs = 100, installingMs = 50) { now }
        val first = attempts.begin()!!
        assertNull(attempts.begin())
        now = 100
        val second = attempts.begin()!!
        assertFalse(attempts.end(first))
        attempts.installing(second)
        now = 149
        assertNull(attempts.begin())
        assertTrue(attempts.confirming(second))
        val third = attempts.begin()!! // a confirming attempt does not hold the slot
        assertNull(attempts.confirmingAttempt())
        assertTrue(attempts.end(third))
        assertEquals(UpdateAttempts.Phase.IDLE, attempts.current)

        val out = java.io.ByteArrayOutputStream()
        assertTrue(copyApkBody("abc".byteInputStream(), out, 3, Long.MAX_VALUE) { false })
        assertFalse(copyApkBody("abcd".byteInputStream(), java.io.ByteArrayOutputStream(), 3, Long.MAX_VALUE) { false })
        assertFalse(copyApkBody("abc".byteInputStream(), java.io.ByteArrayOutputStream(), 3, 0L, now = { 1L }) { false })
        assertFalse(copyApkBody("abc".byteInputStream(), java.io.ByteArrayOutputStream(), 3, Long.MAX_VALUE) { true })
    }

    /** Where AppUpdate downloads the APK. */
    private val download: File get() = File(app.cacheDir, "PhoneBox-update.apk")

    /** An APK body for the agent to offer, read by the package manager as this app at [versionCode]. */
    private fun build(versionCode: Int): File {
        shadowOf(app.packageManager).setPackageArchiveInfo(download.path,
            PackageInfo().apply { packageName = app.packageName; longVersionCode = versionCode.toLong() })
        return File.createTempFile("update", ".apk").apply { writeText("apk $versionCode"); deleteOnExit() }
    }
}
