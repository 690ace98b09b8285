/*
 * Holds the USB bridge key and an optional PIN in a private preferences file and caches both in
 * volatile fields after the first read. get creates the key lazily with double-checked locking, so
 * concurrent first callers all receive the same value. pin returns null until setPin has stored a
 * value in the 64-hex format.
 */
package net.valneria.phonebox.deskpanel

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom

/**
 * The shared key for the USB bridge, plus an optional PIN. The key is
 * generated once from a secure random source and kept in shared preferences.
 */
object UsbKey {

    private const val PREFS = "usb"
    private const val KEY = "key"
    private const val PIN = "pin"

    // Read from preferences once and served from memory afterwards; new values
    // are only written through this object, so the cache stays current.
    @Volatile private var cached: String? = null
    @Volatile private var cachedPin: String? = null

    /** A PIN is 64 lowercase hex characters. */
    private val PIN_FORMAT = Regex("^[0-9a-f]{64}$")

    /** Null until a well-formed PIN has been stored. */
    fun pin(context: Context): String? {
        cachedPin?.let { return it }
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PIN, null)?.takeIf { PIN_FORMAT.matches(it) }
        // A null result is also cached, but the ?.let check above does not return on null, so the
        // next call reads preferences again.
        cachedPin = stored
        return stored
    }

    /** Stores a well-formed pin; false stores nothing. */
    fun setPin(context: Context, pin: String): Boolean {
        if (!PIN_FORMAT.matches(pin)) return false
        synchronized(this) {
            // commit writes synchronously, so the value is on disk before the cache is updated.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(PIN, pin).commit()
            cachedPin = pin
        }
        return true
    }

    fun get(context: Context): String {
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock, so a thread that waited here does not generate a
            // second key.
            cached?.let { return it }
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A stored key shorter than 32 characters is discarded and replaced.
            prefs.getString(KEY, null)?.takeIf { it.length >= 32 }?.let {
                cached = it
                return it
            }
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            // 32 random bytes encode to 43 URL-safe characters with no padding or newline, so the
            // key passes the length check on later reads.
            val key = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            prefs.edit().putString(KEY, key).commit()
            cached = key
            return key
        }
    }
}
