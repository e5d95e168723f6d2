package vip.kaipao.chat

import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Runs the main looper until [condition] holds, while other threads (sockets, the inbox) work. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        ShadowLooper.idleMainLooper()
    }
}

/** The WebView that shows the page. */
fun MainActivity.page(): ShadowWebView = shadowOf(findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)

/** The bridge the page calls as `app`. */
fun MainActivity.bridge() = page().getJavascriptInterface("app") as MainActivity.Bridge
