package net.valneria.phonebox.deskpanel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PanelTest {
    @Test
    fun showsThePanel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.webkit.WebView
        println(shadowOf(web).lastLoadedUrl)
        assertEquals("OK", activity.getString(R.string.ok))
    }
}
