/*
 * Checks the startup wiring. The Activity loads the saved site, exposes Bridge as app and starts
 * PushService. The service creates messages_v2 with the bundled sound, vibration and the
 * PushService.VIBRATE pattern.
 */
package vip.kaipao.chat

import android.app.NotificationManager
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun activityLoadsTheSiteWithTheBridgeAndStartsTheService() {
        // commit writes synchronously, so onCreate reads this site.
        app.getSharedPreferences("kp_prefs", 0).edit().putString("site", "http://127.0.0.1:8080/").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Robolectric records startService calls instead of running them, so this finds the one
        // made in onCreate.
        assertEquals(PushService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val web = activity.page()
        assertEquals("http://127.0.0.1:8080/", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("app") is MainActivity.Bridge)
    }

    @Test
    fun serviceMakesTheMessageChannel() {
        Robolectric.buildService(PushService::class.java).create()
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("messages_v2")
        assertEquals(Uri.parse("android.resource://vip.kaipao.chat/${R.raw.msg}"), channel.sound)
        assertTrue(channel.shouldVibrate())
        assertArrayEquals(PushService.VIBRATE, channel.vibrationPattern)
    }
}
