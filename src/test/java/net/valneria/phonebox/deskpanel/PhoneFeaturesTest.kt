/*
 * Sets up a shadow camera, vibrator, battery broadcast and light sensor, then drives each through
 * the bridge with the page key and checks the effect on the shadows, the activity and the
 * preferences. Window changes such as brightness and orientation take effect on the main looper,
 * so the test idles the looper before reading them. Light readings pass through LightRelay, which
 * sends the first at once and holds later ones until its interval has passed. The relay is checked
 * through the page script and directly with explicit times.
 */
package net.valneria.phonebox.deskpanel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.SystemClock
import android.os.Vibrator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

/** Job 10: the phone's own features, asked for by the page through the keyed bridge. */
@RunWith(RobolectricTestRunner::class)
class PhoneFeaturesTest : AgentTestBase() {
    @Test
    fun pageDrivesThePhone() {
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Camera "0" reports a flash, so the torch can be switched on it.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        })
        val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        shadowOf(vibrator).setHasVibrator(true)
        // The sticky broadcast is read as the battery state. Level 45 of scale 50 reads as 90 %,
        // temperature 315 in tenths of a degree reads as 31.5, and the USB plug reads as "usb".
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315))
        val host = panel()
        val (bridge, key) = host.bridge to host.key

        assertEquals("0.10.6", bridge.version(key))
        assertEquals("", bridge.version("wrong"))
        assertTrue(bridge.setTorch(key, true))
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        assertTrue(bridge.setTorch(key, false))
        assertFalse(shadowOf(cameras).getTorchMode("0"))

        bridge.haptic(key)
        // A haptic tap is a 14 ms vibration.
        assertEquals(14, shadowOf(vibrator).milliseconds)
        // A pattern with a part that is not a number still vibrates.
        bridge.buzz(key, "0, 40, x, 60")
        assertTrue(shadowOf(vibrator).isVibrating)

        val battery = JSONObject(bridge.battery(key))
        assertEquals(90, battery.getInt("level"))
        assertEquals("usb", battery.getString("source"))
        assertEquals(31.5, battery.getDouble("temp"), 0.0)

        bridge.setLanguage(key, "zh")
        // "zh" is stored as the regional tag "zh-CN".
        assertEquals("zh-CN", app.getSharedPreferences("panel-ui", Context.MODE_PRIVATE).getString("language", null))
        bridge.setBrightness(key, 0f)
        bridge.setOrientation(key, "portrait")
        ShadowLooper.idleMainLooper()
        // Brightness 0 is raised to 0.01, and "portrait" maps to sensor portrait.
        assertEquals(0.01f, host.activity.window.attributes.screenBrightness, 0f)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, host.activity.requestedOrientation)

        bridge.setHomeScreen(key, true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, "${app.packageName}.HomeAlias")))

        assertTrue(bridge.openGitHubPullRequest(key, "owner/repo", 12))
        // A repository path containing ".." is refused. Only the valid call leads to an activity
        // showing the pull request page.
        assertFalse(bridge.openGitHubPullRequest(key, "owner/..", 12))
        ShadowLooper.idleMainLooper()
        assertEquals("https://github.com/owner/repo/pull/12", shadowOf(app).nextStartedActivity.dataString)
        // With no alarm set, the bridge returns the string "null".
        assertEquals("null", bridge.nextAlarm(key))
        assertTrue(bridge.systemTheme(key) in setOf("light", "dark"))
    }

    @Test
    fun lightReadingsAreRateLimitedToThePage() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        shadowOf(sensors).addSensor(sensor)
        val host = panel()
        assertTrue(JSONObject(host.bridge.sensors(host.key)).getBoolean("light"))
        fun reading(lux: Float) = shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(lux)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
        reading(10f)
        // The first reading goes to the page at once as a script call.
        assertEquals("window.onAndroidSensor && window.onAndroidSensor('light', 10.0)", host.script)
        reading(20f)
        reading(30f)
        // Readings within the same second are held back. After one second on the main looper the
        // latest reading, 30, is sent, and 20 is never sent.
        assertEquals("window.onAndroidSensor && window.onAndroidSensor('light', 10.0)", host.script)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("window.onAndroidSensor && window.onAndroidSensor('light', 30.0)", host.script)

        val relay = LightRelay(1_000)
        // offer returns true when the value may go out now and false when it is held. flush
        // returns the held value once 1_000 ms have passed since the last send, and after that
        // nothing is pending.
        assertTrue(relay.offer(1f, 0))
        assertFalse(relay.offer(2f, 500))
        assertNull(relay.flush(999))
        assertEquals(2f, relay.flush(1_000))
        assertNull(relay.dueAt())
        assertTrue(relay.offer(3f, 2_000))
    }
}
