/*
 * Plays the sound and vibration for an incoming chat message, but only when notification
 * permission, the app and channel settings, Do Not Disturb and the ringer and audio mode all allow
 * it. play() reads the "messages_v2" channel's sound and vibration settings on Android 8+, drops
 * alerts that come within one second of the last one, then starts an async MediaPlayer and a
 * one-shot vibration. At most one player is held in player, and its listeners act only while it is
 * still that player, so a newer alert or close() makes older callbacks do nothing.
 */
package vip.kaipao.chat

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationManagerCompat

class MessageAlerts(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)
    private val audio = context.getSystemService(AudioManager::class.java)
    val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    private var player: MediaPlayer? = null
    private var lastAlertAt = -1_000L

    /**
     * Requires notification permission, notifications enabled for the app, no Do Not Disturb
     * filter of any kind, audio mode normal (not in a call) and a ringer that is not silent;
     * vibrate-only ringer mode passes here.
     */
    private fun allowed(): Boolean {
        if (!PermissionGuide.notifGranted(context) ||
            !NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val dnd = manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        return !dnd && audio.mode == AudioManager.MODE_NORMAL && audio.ringerMode != AudioManager.RINGER_MODE_SILENT
    }

    fun play() {
        if (!allowed()) return
        var sound = Uri.parse("android.resource://${context.packageName}/${R.raw.msg}")
        var pattern = PushService.VIBRATE
        var vibrate = true
        // On Android 8+ the channel's settings win: a missing, low-importance or blocked-group
        // channel means no alert at all.
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = manager.getNotificationChannel("messages_v2") ?: return
            if (channel.importance < NotificationManager.IMPORTANCE_DEFAULT) return
            if (Build.VERSION.SDK_INT >= 28 && channel.group != null) {
                val group = manager.getNotificationChannelGroup(channel.group)
                if (group?.isBlocked == true) return
            }
            // Keep the bundled sound only when the channel still has its default sound
            sound = if (Build.VERSION.SDK_INT >= 30 && channel.sound != null && !channel.hasUserSetSound()) {
                sound
            } else {
                // Below Android 11 the channel's sound is always taken, and a null sound later
                // skips playback but not vibration.
                channel.sound
            }
            vibrate = channel.shouldVibrate()
            channel.vibrationPattern?.let { pattern = it }
        }
        // Checked after the channel checks, so suppressed alerts do not restart the window; the
        // -1000 start lets the first call pass even at elapsedRealtime 500, since 500 - (-1000) =
        // 1500.
        val now = SystemClock.elapsedRealtime()
        if (now - lastAlertAt < 1_000L) return
        lastAlertAt = now

        // Sound needs the normal ringer mode and a nonzero notification volume, so in vibrate mode
        // only the vibration below runs.
        if (Prefs.soundEnabled(context) && sound != null &&
            audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
            audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0
        ) {
            // Releases any previous sound before starting the new one, so two messages never
            // overlap.
            close()
            val next = MediaPlayer()
            player = next
            try {
                next.setAudioAttributes(attributes)
                next.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
                next.setVolume(0.6f, 0.6f)
                next.setDataSource(context, sound)
                next.setOnPreparedListener {
                    // Preparation is async, so the conditions are checked again here in case
                    // settings changed or a newer player replaced this one.
                    if (player !== it) return@setOnPreparedListener
                    if (allowed() && Prefs.soundEnabled(context) &&
                        audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
                        audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0
                    ) {
                        it.start()
                        Log.i("KPIM", "message sound started")
                    } else {
                        close()
                    }
                }
                next.setOnCompletionListener { if (player === it) close() }
                next.setOnErrorListener { failedPlayer, what, extra ->
                    Log.w("KPIM", "message sound failed $what/$extra")
                    if (player === failedPlayer) close()
                    // Returning true marks the error handled, so the completion listener is not
                    // also called.
                    true
                }
                next.prepareAsync()
            } catch (error: Exception) {
                Log.w("KPIM", "message sound unavailable", error)
                close()
            }
        }
        if (vibrate) {
            val vibrator = context.getSystemService(Vibrator::class.java)
            if (Build.VERSION.SDK_INT >= 26) {
                // A repeat index of -1 plays the pattern once.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1), attributes)
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(pattern, -1, attributes)
            }
        }
    }

    /**
     * Safe to call repeatedly; it releases the current player and forgets it, which makes pending
     * callbacks of that player no-ops.
     */
    fun close() {
        player?.release()
        player = null
    }
}
