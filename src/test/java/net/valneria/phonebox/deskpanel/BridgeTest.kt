package net.valneria.phonebox.deskpanel

import agent.AgentStandIn
import android.app.AlertDialog
import android.app.Notification
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.Switch
import host.PanelHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 19, 20 and 21: the bridge settings, notification forwarding and clipboard sync. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest : AgentTestBase() {
    private fun View.withText(text: String): List<View> =
        ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }

    private fun View.switch(resource: Int): Switch = withText(context.getString(resource)).filterIsInstance<Switch>().single()

    @Test
    fun settingsSwitchTheBridgeAndPickForwardedApps() {
        installApp("com.example.chat", "Chat", "com.example.chat.Main")
        val controller = Robolectric.buildActivity(BridgeActivity::class.java).setup()
        val screen = controller.get().window.decorView
        assertEquals(1, screen.withText(app.getString(R.string.bridge_access_missing)).size)

        screen.switch(R.string.bridge_notifications_switch).performClick()
        assertTrue(BridgePrefs.notificationsEnabled(app))
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        screen.switch(R.string.bridge_clipboard_switch).performClick()
        assertTrue(BridgePrefs.clipboardEnabled(app))
        assertEquals(ClipboardService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        screen.switch(R.string.bridge_media_switch).performClick()
        assertTrue(BridgePrefs.phoneMediaEnabled(app))

        assertTrue(PanelHost.until { screen.withText("Chat").any { it is Switch } })
        screen.withText("Chat").filterIsInstance<Switch>().single().performClick()
        assertEquals(setOf("com.example.chat"), BridgePrefs.allowedApps(app))
        screen.switch(R.string.bridge_apps_all).performClick()
        assertTrue(BridgePrefs.allApps(app))
        assertTrue(screen.withText("Chat").none { it.isShown })

        // Access granted in the system settings shows on return.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, PhoneNotificationListener::class.java).flattenToString())
        controller.pause().resume()
        assertEquals(1, screen.withText(app.getString(R.string.bridge_access_idle)).size)
        controller.pause().stop().destroy()

        val media = Robolectric.buildActivity(BridgeActivity::class.java,
            Intent(app, BridgeActivity::class.java).putExtra("mediaOnly", true)).setup().get().window.decorView
        media.switch(R.string.bridge_media_switch)
        assertTrue(media.withText(app.getString(R.string.bridge_notifications_switch)).isEmpty())
    }

    private fun posted(pkg: String, id: Int, title: String, text: String): StatusBarNotification {
        val notification = Notification.Builder(app, "chat").setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.sym_def_app_icon).build()
        return StatusBarNotification(pkg, pkg, id, null, 10_001, 0, notification, Process.myUserHandle(), null, 1_000L)
    }

    @Test
    fun postedNotificationsOfAllowedAppsReachTheAgent() {
        pair()
        installApp("com.example.chat", "Chat", "com.example.chat.Main")
        BridgePrefs.setNotificationsEnabled(app, true)
        BridgePrefs.setAppAllowed(app, "com.example.chat", true)
        val listener = Robolectric.buildService(PhoneNotificationListener::class.java).create().get()
        val dinner = posted("com.example.chat", 1, "Dinner", "At seven")
        listener.onNotificationPosted(posted("com.example.other", 2, "Sale", "Buy now"))
        listener.onNotificationPosted(dinner)
        assertTrue(PanelHost.until { agent.notifications().isNotEmpty() })
        val sent = agent.notifications().single()
        assertEquals(listOf("com.example.chat", "Chat", "Dinner", "At seven"),
            listOf("pkg", "app", "title", "text").map { sent.getString(it) })
        assertTrue(PanelHost.until { BridgePrefs.lastOutcome(app) == NotificationOutcome.OK })

        listener.onNotificationRemoved(dinner)
        assertTrue(PanelHost.until { agent.notifications().isEmpty() })

        agent.notificationsOn = false
        listener.onNotificationPosted(posted("com.example.chat", 3, "Later", "Again"))
        assertTrue(PanelHost.until { BridgePrefs.lastOutcome(app) == NotificationOutcome.MAC_OFF })
        assertFalse(BridgePrefs.macOn(app))

        assertTrue(PhoneNotificationListener.changeComputer { true })
        assertFalse(PhoneNotificationListener.changeComputer { false })
    }

    private fun info(pkg: String = "a.app", category: String? = null, title: String = "t", ongoing: Boolean = false,
                     summary: Boolean = false, callStyle: Boolean = false, incoming: Boolean = false, answer: Boolean = false) =
        NotificationInfo(pkg, "k", ongoing, summary, category, incoming, answer, title, "", 0L, callStyle)

    @Test
    fun filterForwardsOnlyAllowedAppsAndCalls() {
        val incall = NotificationFilter.IN_CALL_UIS.first()
        var allApps = false
        val filter = NotificationFilter({ setOf("a.app", "dialer.app") }, "own.app", { "dialer.app" }, { allApps })
        val send = NotificationFilter.Decision.SEND
        val skip = NotificationFilter.Decision.SKIP
        assertEquals(send, filter.decide(info()))
        assertEquals(skip, filter.decide(info(pkg = "own.app")))
        assertEquals(skip, filter.decide(info(summary = true)))
        assertEquals(skip, filter.decide(info(title = " ")))
        assertEquals(skip, filter.decide(info(pkg = "b.app")))
        assertEquals(skip, filter.decide(info(ongoing = true)))
        assertEquals(NotificationFilter.Decision.SEND_AS_MISSED_CALL,
            filter.decide(info(category = Notification.CATEGORY_MISSED_CALL, ongoing = true)))
        assertEquals(skip, filter.decide(info(category = Notification.CATEGORY_CALL)))
        assertEquals(send, filter.decide(info(category = Notification.CATEGORY_CALL, answer = true)))
        assertEquals(send, filter.decide(info(pkg = incall, category = Notification.CATEGORY_CALL, callStyle = true, incoming = true)))
        // An answered call's card from the in-call UI meets the call rule too.
        assertEquals(skip, filter.decide(info(pkg = incall, category = Notification.CATEGORY_CALL, callStyle = true, ongoing = true)))
        allApps = true
        assertEquals(send, filter.decide(info(pkg = "b.app")))
        assertEquals(skip, filter.decide(info(pkg = incall, category = Notification.CATEGORY_CALL, callStyle = true, ongoing = true)))
        assertEquals("dialer.app", gatePackage("dialer.app", incall))
        assertEquals(incall, gatePackage(null, incall))
        assertEquals("a.app", gatePackage("dialer.app", "a.app"))
    }

    @Test
    fun deliveryRetriesDropsAndStopsAsTheSwitchesSay() {
        var now = 0L
        val queue = DeliveryQueue<NotificationDelivery.Pending>(maxAgeMs = 100, capacity = 3) { now }
        val sent = ArrayList<String>()
        val outcomes = ArrayList<NotificationOutcome>()
        var result = SendResult.OK
        var phoneOn = true
        var macOn = true
        val delivery = NotificationDelivery(queue, { phoneOn }, { it != "blocked.app" }, { macOn },
            { sent += it; result }, { outcomes += it }, { macOn = false }, { macOn = true })
        fun add(body: String, pkg: String = "a.app") = queue.add(NotificationDelivery.Pending(pkg, body))

        val stale = add("1")
        add("2", "blocked.app")
        assertFalse(delivery.drain(stale)) // a newer add owns the queue
        assertTrue(sent.isEmpty())
        assertFalse(delivery.drain())
        assertEquals(listOf("1"), sent)

        result = SendResult.UNREACHABLE
        add("3"); add("4")
        assertTrue(delivery.drain())
        assertEquals(NotificationOutcome.UNREACHABLE, outcomes.last())
        result = SendResult.OK
        delivery.drain()
        assertEquals(listOf("1", "3", "3", "4"), sent)

        add("5"); now = 101
        delivery.drain() // too old
        add("6"); add("7"); add("8"); add("9")
        val mark = queue.mark()
        queue.clear() // a change of computer
        assertFalse(delivery.drain(mark))
        assertEquals(listOf("1", "3", "3", "4"), sent)

        result = SendResult.OFF
        add("10"); add("11")
        assertFalse(delivery.drain())
        assertEquals(listOf("1", "3", "3", "4", "10"), sent)
        assertFalse(macOn)
        add("12")
        delivery.drain()
        assertEquals(listOf(NotificationOutcome.MAC_OFF, NotificationOutcome.MAC_OFF), outcomes.takeLast(2))
        macOn = true; phoneOn = false
        add("13")
        delivery.drain()
        assertEquals(5, sent.size)
    }

    @Test
    fun aNewPairingTakesTheBridgeAlong() {
        AgentStandIn("Old PC", agent.lanHost, 0, 0).use { pair(it) } // and now away
        installApp("com.example.chat", "Chat", "com.example.chat.Main")
        BridgePrefs.setNotificationsEnabled(app, true)
        BridgePrefs.setAppAllowed(app, "com.example.chat", true)
        BridgePrefs.setClipboardEnabled(app, true)
        val listener = Robolectric.buildService(PhoneNotificationListener::class.java).create().get()
        listener.onNotificationPosted(posted("com.example.chat", 1, "Locker", "Locker code 5521"))
        assertTrue(PanelHost.until { BridgePrefs.lastOutcome(app) == NotificationOutcome.UNREACHABLE })
        val clipboard = Robolectric.buildService(ClipboardService::class.java).create().startCommand(0, 1)

        panel(Intent(Intent.ACTION_VIEW, Uri.parse(agent.pairingLink())))
        while (shadowOf(app).nextStartedService != null) { /* the panel's own start */ }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(PanelHost.until { ShadowToast.getTextOfLatestToast()?.toString() == app.getString(R.string.pair_done, "Desk PC") })
        val restart = shadowOf(app).nextStartedService
        assertEquals(ClipboardService::class.java.name, restart?.component?.className)
        clipboard.withIntent(restart).startCommand(0, 2)
        assertTrue(PanelHost.until { BridgePrefs.clipboardState(app) == R.string.bridge_state_running })
        agent.setClipboard("from the new computer")
        val phone = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(PanelHost.until { phone.primaryClip?.getItemAt(0)?.text?.toString() == "from the new computer" })

        listener.onNotificationPosted(posted("com.example.chat", 2, "Dinner", "At seven"))
        assertTrue(PanelHost.until { agent.notifications().isNotEmpty() })
        assertEquals(listOf("At seven"), agent.notifications().map { it.getString("text") })
        clipboard.destroy()
    }

    @Test
    fun clipboardFollowsTheComputerBothWays() {
        pair()
        agent.setClipboard("there before")
        BridgePrefs.setClipboardEnabled(app, true)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        fun phone() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()
        val service = Robolectric.buildService(ClipboardService::class.java).create().startCommand(0, 1)
        assertTrue(PanelHost.until { BridgePrefs.clipboardState(app) == R.string.bridge_state_running })
        assertNotEquals("there before", phone())

        agent.setClipboard("from the computer")
        assertTrue(PanelHost.until { phone() == "from the computer" })
        clipboard.setPrimaryClip(ClipData.newPlainText("", "from the phone"))
        assertTrue(PanelHost.until { agent.clipboard() == "from the phone" })

        agent.clipboardOn = false
        assertTrue(PanelHost.until { BridgePrefs.clipboardState(app) == R.string.bridge_state_mac_off })
        service.destroy()
        assertEquals(R.string.bridge_state_stopped, BridgePrefs.clipboardState(app))
        BridgePrefs.setClipboardEnabled(app, false)
        ClipboardService.sync(app)
        assertEquals(R.string.bridge_state_off, BridgePrefs.clipboardState(app))
    }
}
