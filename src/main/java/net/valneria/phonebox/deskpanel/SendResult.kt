/*
 * Lists the outcomes a send can end in, OK through PAIR_AGAIN.
 */
package net.valneria.phonebox.deskpanel

enum class SendResult { OK, OFF, TOO_LARGE, UNREACHABLE, UNKNOWN, PAIR_AGAIN }
