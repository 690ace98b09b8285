/*
 * Rules for the panel's voice requests to the agent's Home Assistant voice endpoint: which posts
 * may go on to the agent, and the script that hands an answer back to the page.
 */
package net.valneria.phonebox.deskpanel

import org.json.JSONObject

object HaVoiceRequest {
    /** The agent path voice requests go to, with an optional sub-path and query. */
    private val PATH = Regex("""/api/ha/voice(/[a-z0-9-]{1,32})?(\?[A-Za-z0-9=&%._-]{0,256})?""")
    const val MAX_BODY_CHARS = 8 * 1024 * 1024
    const val MIN_TIMEOUT_MS = 1_000
    const val MAX_TIMEOUT_MS = 120_000

    /** Whether a post with these values may be sent: a positive id, the voice path, a bounded body and timeout. */
    fun accepted(requestId: Int, pathAndQuery: String, body: String, timeout: Int): Boolean =
        requestId > 0 && PATH.matches(pathAndQuery) && body.length <= MAX_BODY_CHARS &&
            timeout in MIN_TIMEOUT_MS..MAX_TIMEOUT_MS

    /** The script that gives the page request [requestId]'s status [code] and answer [text]. */
    fun resultScript(requestId: Int, code: Int, text: String): String =
        "window.onHaVoiceResult && window.onHaVoiceResult($requestId, $code, ${JSONObject.quote(text)})"
}
