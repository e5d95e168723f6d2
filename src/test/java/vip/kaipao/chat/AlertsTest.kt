/*
 * Checks when MessageAlerts sounds and vibrates. Two quick messages give one alert, and sound off
 * still vibrates. Nothing plays when notifications are denied, Do Not Disturb filters to priority,
 * the ringer is silent or the channel has low importance. Each case builds a fresh MessageAlerts
 * and counts the MediaPlayers that allowAlerts' listener collects.
 */
package vip.kaipao.chat

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val audio = app.getSystemService(AudioManager::class.java)
    private val vibrator = app.getSystemService(Vibrator::class.java)
    private val players = mutableListOf<MediaPlayer>()

    /** Plays [times] messages on a fresh MessageAlerts; returns (sound players made, vibrated). */
    private fun alert(times: Int = 1): Pair<Int, Boolean> {
        // Reset so that each call counts only its own players and vibration.
        players.clear()
        vibrator.cancel()
        val alerts = MessageAlerts(app)
        repeat(times) { alerts.play() }
        // Runs the work the alert posted, so the player and vibration exist before they are
        // counted.
        ShadowLooper.idleMainLooper()
        return players.size to shadowOf(vibrator).isVibrating
    }

    @Test
    fun alertRules() {
        // Creating the service makes the messages_v2 channel that the last case replaces.
        Robolectric.buildService(PushService::class.java).create()
        allowAlerts(app, players)
        assertEquals(1 to true, alert())
        assertTrue(players.single().isPlaying)

        // Two messages within one second give one alert.
        assertEquals(1 to true, alert(times = 2))

        Prefs.setSoundEnabled(app, false)
        assertEquals(0 to true, alert())
        Prefs.setSoundEnabled(app, true)

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(0 to false, alert())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        assertEquals(0 to false, alert())
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)

        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        assertEquals(0 to false, alert())
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL

        // Recreated with IMPORTANCE_LOW to show that a quiet channel also suppresses sound and
        // vibration.
        notifications.deleteNotificationChannel("messages_v2")
        notifications.createNotificationChannel(
            NotificationChannel("messages_v2", "Messages", NotificationManager.IMPORTANCE_LOW))
        assertEquals(0 to false, alert())
    }
}
