/*
 * Checks the keep-screen-on logic by sending sticky ACTION_BATTERY_CHANGED broadcasts for the
 * charger state and by calling the panel bridge's standby and host-lock setters. It reads
 * FLAG_KEEP_SCREEN_ON from the panel's window after each step. Main-looper time is advanced by
 * hand, so the grace period before the flag is cleared can be stepped through. The policy's rule
 * for when a host answer counts as a tick is tested directly.
 */
package net.valneria.phonebox.deskpanel

import android.content.Intent
import android.os.BatteryManager
import android.view.WindowManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Job 11: the screen stays on while the computer is there and sleeps after the grace period. */
@RunWith(RobolectricTestRunner::class)
class StandbyTest : AgentTestBase() {
    /**
     * A sticky broadcast stays with the system, so receivers registered later, and
     * registerReceiver reads with a null receiver, see the last charger state.
     */
    private fun charging(plugged: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged))

    @Test
    fun powerModeFollowsTheChargerAndTheHostLock() {
        charging(BatteryManager.BATTERY_PLUGGED_USB)
        val host = panel()
        val window = host.activity.window
        fun keptOn() = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        host.bridge.setStandby(host.key, "power", 3)
        ShadowLooper.idleMainLooper()
        assertTrue(keptOn())

        // After unplugging, the flag is still set 2 seconds later and cleared after a further 20.
        // So the grace period set by setStandby(…, 3) ends somewhere in between.
        charging(0)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue("the grace period has not passed", keptOn())
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        assertFalse(keptOn())

        charging(BatteryManager.BATTERY_PLUGGED_AC)
        ShadowLooper.idleMainLooper()
        assertTrue(keptOn())
        // Even on the charger, a locked host clears the flag once the grace period has run.
        host.bridge.setHostLocked(host.key, true)
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        assertFalse("a locked computer counts as gone", keptOn())

        // With the host still locked and the charger in, mode "off" sets the flag again.
        host.bridge.setStandby(host.key, "off", 3)
        ShadowLooper.idleMainLooper()
        assertTrue(keptOn())
    }

    @Test
    fun onlyDataModeTicksOnAnAnswerFromAnAbsentUnlockedHost() {
        // Only mode "data" with an absent, unlocked host counts a host answer as a tick. A live
        // host, a locked host, or mode "power" each turn it off.
        assertTrue(StandbyPolicy.tickOnHostAnswer("data", hostAlive = false, hostLocked = false))
        assertFalse(StandbyPolicy.tickOnHostAnswer("data", hostAlive = true, hostLocked = false))
        assertFalse(StandbyPolicy.tickOnHostAnswer("data", hostAlive = false, hostLocked = true))
        assertFalse(StandbyPolicy.tickOnHostAnswer("power", hostAlive = false, hostLocked = false))
    }
}
