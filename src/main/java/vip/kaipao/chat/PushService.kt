/*
 * Started by the Activity, the service creates the high-importance messages_v2 channel with the
 * bundled sound and vibration. It then builds the single MessageConnection and publishes it in the
 * companion for the Activity's bridge. Every incoming frame is appended to the inbox under the
 * current token, and only chat and pm frames play an alert. Each start command calls ensure, and
 * START_STICKY asks the system to restart the service after it is killed.
 */
package vip.kaipao.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import org.json.JSONObject

// Keeps the chat connection alive in the background, stores what arrives and alerts on messages.
class PushService : Service() {
    companion object {
        val VIBRATE = longArrayOf(0, 250, 150, 250)

        // The Activity reaches the live connection here while the service runs.
        var connection: MessageConnection? = null
            private set
    }

    private lateinit var alerts: MessageAlerts

    override fun onCreate() {
        super.onCreate()
        alerts = MessageAlerts(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("messages_v2", "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                // A channel's sound and vibration are fixed once it exists. Tests and the alert
                // checks look the channel up by the id messages_v2.
                setSound(Uri.parse("android.resource://$packageName/${R.raw.msg}"), alerts.attributes)
                enableVibration(true)
                vibrationPattern = VIBRATE
            })
        connection = MessageConnection(this, { text ->
            MessageInbox.append(this, Prefs.token(this), text)
            val type = JSONObject(text).optString("type")
            if (type == "chat" || type == "pm") alerts.play()
        }, {})
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        connection?.ensure()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        connection?.close()
        // Cleared so the bridge falls back to its defaults instead of calling a closed connection.
        connection = null
        alerts.close()
        super.onDestroy()
    }
}
