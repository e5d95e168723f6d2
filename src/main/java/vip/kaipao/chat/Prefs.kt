/*
 * Keeps the app's settings in one private SharedPreferences file, kp_prefs, which the Activity,
 * the service and the tests all use. Writes go through apply, so they reach disk later but are
 * visible at once to reads in the same process.
 */
package vip.kaipao.chat

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrl

// App settings kept in SharedPreferences.
object Prefs {
    private fun sp(c: Context) = c.getSharedPreferences("kp_prefs", Context.MODE_PRIVATE)

    fun token(c: Context): String = sp(c).getString("token", "") ?: ""

    // A new login token clears the kicked flag, so the connection may reconnect.
    fun setToken(c: Context, token: String) {
        val edit = sp(c).edit().putString("token", token)
        if (token.isNotEmpty()) edit.putBoolean("blocked", false)
        edit.apply()
    }

    /**
     * Falls back to UpdateChecker.SITE when no site is stored. The tests point the app at a local
     * server by writing this key.
     */
    fun site(c: Context): String = sp(c).getString("site", UpdateChecker.SITE) ?: UpdateChecker.SITE

    // The chat socket lies on the site's host under /ws, with ws or wss for http or https.
    fun wsUrl(c: Context): String = site(c).toHttpUrl().resolve("/ws").toString().replaceFirst("http", "ws")

    fun foreground(c: Context): Boolean = sp(c).getBoolean("foreground", false)

    fun setForeground(c: Context, on: Boolean) = sp(c).edit().putBoolean("foreground", on).apply()

    fun blocked(c: Context): Boolean = sp(c).getBoolean("blocked", false)

    fun setBlocked(c: Context, on: Boolean) = sp(c).edit().putBoolean("blocked", on).apply()

    fun soundEnabled(c: Context): Boolean = sp(c).getBoolean("sound", true)

    fun setSoundEnabled(c: Context, on: Boolean) = sp(c).edit().putBoolean("sound", on).apply()
}
