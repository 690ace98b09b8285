/*
 * Caches one lookup result for the last number asked, null names included. A different number
 * replaces both fields, and forget makes the next get call lookup again.
 */
package net.valneria.phonebox.deskpanel

/**
 * Resolves a phone number to a contact name, asking [lookup] again only when
 * the number differs from the one asked about last.
 */
class LookupOnce(private val lookup: (String) -> String?) {

    private var number: String? = null
    private var name: String? = null

    @Synchronized
    fun get(n: String): String? {
        if (n != number) {
            name = lookup(n)
            number = n
        }
        return name
    }

    @Synchronized
    fun forget() {
        number = null
        name = null
    }
}
