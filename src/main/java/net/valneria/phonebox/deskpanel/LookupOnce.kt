/*
 * Caches one lookup result for the last key asked, null values included. A different key
 * replaces both fields, and forget makes the next get call lookup again.
 */
package net.valneria.phonebox.deskpanel

/**
 * Resolves a key to a value, asking [lookup] again only when the key differs
 * from the one asked about last.
 */
class LookupOnce(private val lookup: (String) -> String?) {

    private var key: String? = null
    private var value: String? = null

    @Synchronized
    fun get(key: String): String? {
        if (key != this.key) {
            value = lookup(key)
            this.key = key
        }
        return value
    }

    @Synchronized
    fun forget() {
        key = null
        value = null
    }
}
