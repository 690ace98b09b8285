/*
 * The stored settings of the phone-to-computer bridge, in the "bridge" preferences: the three
 * switches, which apps' notifications are forwarded, whether the computer's own switch was last
 * seen off, and what the status rows show (the last notification outcome, the clipboard state).
 */
package net.valneria.phonebox.deskpanel

import android.content.Context
import android.content.SharedPreferences

object BridgePrefs {
    /** A computer that said its switch is off is asked again after this long. */
    const val MAC_OFF_RECHECK_MS = 5 * 60_000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("bridge", Context.MODE_PRIVATE)

    fun notificationsEnabled(context: Context): Boolean = prefs(context).getBoolean("notifications", false)
    fun setNotificationsEnabled(context: Context, on: Boolean) = prefs(context).edit().putBoolean("notifications", on).apply()

    fun clipboardEnabled(context: Context): Boolean = prefs(context).getBoolean("clipboard", false)
    fun setClipboardEnabled(context: Context, on: Boolean) = prefs(context).edit().putBoolean("clipboard", on).apply()

    fun phoneMediaEnabled(context: Context): Boolean = prefs(context).getBoolean("media", false)
    fun setPhoneMediaEnabled(context: Context, on: Boolean) = prefs(context).edit().putBoolean("media", on).apply()

    /** Every app's notifications are forwarded, not only the allowed ones. */
    fun allApps(context: Context): Boolean = prefs(context).getBoolean("allApps", false)
    fun setAllApps(context: Context, on: Boolean) = prefs(context).edit().putBoolean("allApps", on).apply()

    fun allowedApps(context: Context): Set<String> = prefs(context).getStringSet("apps", null)?.toSet() ?: emptySet()
    fun setAppAllowed(context: Context, pkg: String, on: Boolean) {
        val apps = allowedApps(context).let { if (on) it + pkg else it - pkg }
        prefs(context).edit().putStringSet("apps", apps).apply()
    }

    /** The computer's switch: on unless it said off less than [MAC_OFF_RECHECK_MS] ago. */
    fun macOn(context: Context): Boolean =
        System.currentTimeMillis() - prefs(context).getLong("macOffAt", 0L) >= MAC_OFF_RECHECK_MS
    fun setMacOn(context: Context, on: Boolean) =
        prefs(context).edit().putLong("macOffAt", if (on) 0L else System.currentTimeMillis()).apply()

    fun lastOutcome(context: Context): NotificationOutcome =
        runCatching { NotificationOutcome.valueOf(prefs(context).getString("lastOutcome", null)!!) }
            .getOrDefault(NotificationOutcome.NONE)
    fun setLastOutcome(context: Context, outcome: NotificationOutcome) =
        prefs(context).edit().putString("lastOutcome", outcome.name).apply()

    /** The clipboard sync's state as the string resource that describes it. */
    fun clipboardState(context: Context): Int = prefs(context).getInt("clipboardState", R.string.bridge_state_off)
    fun setClipboardState(context: Context, state: Int) = prefs(context).edit().putInt("clipboardState", state).apply()
}
