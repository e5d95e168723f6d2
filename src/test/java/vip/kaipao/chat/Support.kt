/*
 * Helpers shared by the Robolectric tests. await polls a condition while pumping the main looper.
 * page and bridge dig the WebView and its app interface out of the Activity's content view.
 * allowAlerts prepares the device so alerts can sound, and records each player made.
 */
package vip.kaipao.chat

import android.Manifest
import android.app.Application
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.util.DataSource

/** Runs the main looper until [condition] holds, while other threads (sockets, the inbox) work. */
fun await(condition: () -> Boolean) {
    // Ten seconds of wall time, not looper time, because the awaited work runs on real threads.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep gives socket and inbox threads time to work. Idling then runs whatever they
        // posted to the main thread.
        Thread.sleep(10)
        ShadowLooper.idleMainLooper()
    }
}

/** The WebView that shows the page. */
fun MainActivity.page(): ShadowWebView = shadowOf(findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)

/** The bridge the page calls as `app`. */
fun MainActivity.bridge() = page().getJavascriptInterface("app") as MainActivity.Bridge

/** Notifications allowed, volume up and the bundled sound playable; each new player is added to [players]. */
fun allowAlerts(app: Application, players: MutableList<MediaPlayer>) {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // Gives the notification stream a non-zero volume of 5.
    app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
    val sound = Uri.parse("android.resource://vip.kaipao.chat/${R.raw.msg}")
    // Registers the bundled sound as 60 s of media with no preparation delay, so the shadow player
    // can prepare and play it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(60_000, 0))
    // The listener is global to ShadowMediaPlayer, so each call replaces the one set by an earlier
    // test.
    ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
}
