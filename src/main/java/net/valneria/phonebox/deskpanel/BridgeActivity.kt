/*
 * The bridge settings screen: notification forwarding, clipboard sync and phone media switches, the
 * state of the notification-listener access with a way to the system screen that grants it, and a
 * switch per phone app for whose notifications go to the computer. With the extra "mediaOnly" only
 * the access and phone media rows are shown. The screen is rebuilt on every resume, so it follows
 * changes made in the system settings.
 */
package net.valneria.phonebox.deskpanel

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import org.json.JSONArray

/**
 * Each resume clears column and refills it from the stored prefs, so no view state is kept between
 * builds; only apps lives across builds, until onDestroy.
 */
class BridgeActivity : Activity() {
    private lateinit var column: LinearLayout
    /**
     * Created on the first full build and reused after, so one PhoneApps exists per activity; its
     * callback redraws the rows when a newer list arrives.
     */
    private var apps: PhoneApps? = null
    /**
     * Replaced on every full build; the all-apps switch and the PhoneApps callback reach the
     * newest one through this field. It stays null in media-only mode.
     */
    private var appRows: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.bridge_title)
        // 16 dp in pixels, e.g. 16 × 2.625 = 42 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        setContentView(ScrollView(this).apply { addView(column) })
    }

    override fun onResume() {
        super.onResume()
        // Building here, not in onCreate, re-reads access and prefs after the user returns from
        // the system settings screen.
        build()
    }

    override fun onDestroy() {
        apps?.close()
        super.onDestroy()
    }

    private val mediaOnly get() = intent.getBooleanExtra("mediaOnly", false)

    /** Whether the system lets this app's listener read notifications. */
    private fun accessGranted(): Boolean {
        val me = ComponentName(this, PhoneNotificationListener::class.java)
        // The setting holds colon-separated flattened component names; a missing setting becomes
        // empty, and entries that do not parse are dropped before the comparison.
        return Settings.Secure.getString(contentResolver, "enabled_notification_listeners").orEmpty()
            .split(':').mapNotNull { ComponentName.unflattenFromString(it) }.contains(me)
    }

    private fun openAccess() {
        // Any failure to open the screen is swallowed, so the tap then does nothing.
        try {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        } catch (_: Exception) { }
    }

    private fun build() {
        // Without this, every resume would append a second copy of the rows.
        column.removeAllViews()
        val granted = accessGranted()
        // Three states: access missing, access granted with the listener connected, and access
        // granted while the listener is not connected.
        text(when {
            !granted -> R.string.bridge_access_missing
            PhoneNotificationListener.connected -> R.string.bridge_access_granted
            else -> R.string.bridge_access_idle
        })
        if (!granted) {
            button(R.string.bridge_access_button) { openAccess() }
            text(R.string.bridge_restricted_help)
            button(R.string.bridge_app_info_button) {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            }
        }
        if (!mediaOnly) {
            switch(R.string.bridge_notifications_switch, BridgePrefs.notificationsEnabled(this)) { on ->
                BridgePrefs.setNotificationsEnabled(this, on)
                // Access is checked again at the moment of the change, and the system screen opens
                // only when turning the switch on without access.
                if (on && !accessGranted()) openAccess()
            }
            text(R.string.bridge_notifications_help)
            text(when (BridgePrefs.lastOutcome(this)) {
                NotificationOutcome.NONE -> R.string.bridge_last_none
                NotificationOutcome.OK -> R.string.bridge_last_ok
                NotificationOutcome.MAC_OFF -> R.string.bridge_last_off
                NotificationOutcome.UNREACHABLE -> R.string.bridge_last_failed
            })
            switch(R.string.bridge_clipboard_switch, BridgePrefs.clipboardEnabled(this)) { on ->
                BridgePrefs.setClipboardEnabled(this, on)
                // The pref is saved first, so sync reads the new value when it starts or stops the
                // service.
                ClipboardService.sync(this)
            }
            text(R.string.bridge_clipboard_help)
            // The stored state is already a string resource id.
            text(BridgePrefs.clipboardState(this))
        }
        switch(R.string.bridge_media_switch, BridgePrefs.phoneMediaEnabled(this)) { on ->
            BridgePrefs.setPhoneMediaEnabled(this, on)
            PhoneMediaMonitor.sync(this)
            if (on && !accessGranted()) openAccess()
        }
        text(R.string.bridge_media_help)
        // In media-only mode, appRows stays null and PhoneApps is never created.
        if (mediaOnly) return
        text(R.string.bridge_apps_title)
        switch(R.string.bridge_apps_all, BridgePrefs.allApps(this)) { on ->
            BridgePrefs.setAllApps(this, on)
            // Only hides the rows; each app's own choice stays stored.
            appRows?.visibility = if (on) View.GONE else View.VISIBLE
        }
        appRows = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = if (BridgePrefs.allApps(this@BridgeActivity)) View.GONE else View.VISIBLE
        }
        column.addView(appRows)
        // The callback may run off the main thread, so it hops to the UI thread and skips the
        // redraw once the activity is destroyed.
        val list = apps ?: PhoneApps(this) { runOnUiThread { if (!isDestroyed) showApps() } }.also { apps = it }
        // Draws the list available now; the callback redraws it later.
        showApps(list.list())
    }

    /** One row per launchable app: its icon, its name and whether it is forwarded. */
    private fun showApps(json: String = apps?.list() ?: "null") {
        val rows = appRows ?: return
        // Unparsable text, including the "null" used when apps is missing, returns before the
        // views are cleared, so the old rows stay.
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return
        rows.removeAllViews()
        val allowed = BridgePrefs.allowedApps(this)
        for (i in 0 until array.length()) {
            val app = array.getJSONObject(i)
            val pkg = app.getString("id")
            val row = layoutInflater.inflate(R.layout.bridge_app_row, rows, false)
            row.findViewById<ImageView>(R.id.bridge_app_icon)!!
                .setImageDrawable(runCatching { packageManager.getApplicationIcon(pkg) }.getOrNull())
            row.findViewById<TextView>(R.id.bridge_app_label)!!.text = app.optString("name", pkg)
            row.findViewById<Switch>(R.id.bridge_app_switch)!!.apply {
                // The checked state is set before the listener is attached, so filling a row does
                // not write prefs.
                isChecked = pkg in allowed
                contentDescription = app.optString("name", pkg)
                setOnCheckedChangeListener { _, on -> BridgePrefs.setAppAllowed(this@BridgeActivity, pkg, on) }
            }
            rows.addView(row)
        }
    }

    private fun text(resource: Int) {
        column.addView(TextView(this).apply {
            setText(resource)
            // Raw pixels, not dp.
            setPadding(0, 8, 0, 8)
        })
    }

    private fun button(resource: Int, click: () -> Unit) {
        column.addView(Button(this).apply {
            setText(resource)
            isAllCaps = false
            setOnClickListener { click() }
        })
    }

    private fun switch(resource: Int, on: Boolean, changed: (Boolean) -> Unit) {
        column.addView(Switch(this).apply {
            setText(resource)
            isChecked = on
            // Attached after isChecked is set, so only the user's changes reach changed.
            setOnCheckedChangeListener { _, checked -> changed(checked) }
        })
    }
}
