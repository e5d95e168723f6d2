/*
 * Hosts the chat site in a full-screen WebView and gives the page a JavaScript object named app,
 * through which it logs in, reads and saves its inbox, sends over the push connection and changes
 * settings. onCreate loads the site saved in Prefs, starts PushService and listens for the inbox
 * broadcast, which it turns into an appmessages DOM event. onResume and onPause record foreground
 * state in Prefs and report presence to the connection. The bridge reaches that connection through
 * PushService.connection, which is null while the service is not running, so every connection call
 * here tolerates null.
 */
package vip.kaipao.chat

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

// The launcher: the chat site in a WebView, with the app's calls bridged to the page as `app`.
class MainActivity : Activity() {
    private lateinit var web: WebView

    // New messages were stored while in the foreground: the page reads them from the inbox.
    private val messages = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            web.evaluateJavascript("window.dispatchEvent(new Event('appmessages'))", null)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        // Registered before loadUrl, because an interface added to a WebView takes effect on the
        // next page load, so the first load already sees app.
        web.addJavascriptInterface(Bridge(), "app")
        setContentView(web)
        web.loadUrl(Prefs.site(this))
        startService(Intent(this, PushService::class.java))
        // Posting notifications is a runtime permission from API 33. The result is not awaited, so
        // the app starts whether or not the user grants it.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        val filter = IntentFilter(MessageInbox.ACTION_MESSAGES)
        // The flag form of registerReceiver exists from API 33. RECEIVER_NOT_EXPORTED keeps other
        // apps from sending this action to the receiver.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(messages, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(messages, filter)
    }

    override fun onResume() {
        super.onResume()
        Prefs.setForeground(this, true)
        PushService.connection?.presence(true)
        UpdateChecker.maybeCheck(this)
    }

    override fun onPause() {
        Prefs.setForeground(this, false)
        PushService.connection?.presence(false)
        super.onPause()
    }

    override fun onDestroy() {
        // Unregistered before the WebView is destroyed, so a late broadcast cannot evaluate script
        // on a destroyed view.
        unregisterReceiver(messages)
        web.destroy()
        super.onDestroy()
    }

    // The page's calls arrive on the WebView's bridge thread.
    inner class Bridge {
        private val activity = this@MainActivity

        @JavascriptInterface
        fun login(token: String) {
            Prefs.setToken(activity, token)
            // For a non-empty token, setToken also clears the blocked flag, so ensure can
            // reconnect after a kick. ensure is posted to the main thread because bridge calls
            // arrive on another thread.
            runOnUiThread { PushService.connection?.ensure() }
        }

        @JavascriptInterface
        fun logout() {
            // Saving an empty token leaves the blocked flag as it is. After the inbox is cleared,
            // read returns an empty string, as InboxTest expects.
            Prefs.setToken(activity, "")
            MessageInbox.clear(activity)
        }

        @JavascriptInterface
        fun attach(dev: String) = runOnUiThread { PushService.connection?.ensure(true, dev) }

        @JavascriptInterface
        fun state(token: String): String = PushService.connection?.state(token) ?: "disconnected"

        @JavascriptInterface
        fun send(token: String, body: String): Boolean = PushService.connection?.send(token, body) == true

        @JavascriptInterface
        fun read(token: String, cursor: Long): String = MessageInbox.read(activity, token, cursor)

        @JavascriptInterface
        fun readAsync(token: String, cursor: Long, callback: String) =
            MessageInbox.readAsync(activity, token, cursor) { result ->
                runOnUiThread { web.evaluateJavascript("$callback(${JSONObject.quote(result)})", null) }
            }

        @JavascriptInterface
        fun save(token: String, cursor: Long, snapshot: String) = MessageInbox.save(activity, token, cursor, snapshot)

        @JavascriptInterface
        fun sound(on: Boolean) = Prefs.setSoundEnabled(activity, on)

        @JavascriptInterface
        fun checkUpdate() = runOnUiThread { UpdateChecker.checkNow(activity) }
    }
}
