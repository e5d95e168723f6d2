/*
 * Runs the app end to end against the stub ChatServer. start points the site at the server, allows
 * alerts, reports a validated network, creates the Activity and service, logs in as ann:1 and
 * waits for a foreground join. The tests cover delivery to inbox, page and alert, sending with the
 * live or a wrong token, presence and probes, reconnect backoff, network loss, being kicked by a
 * second login, and service teardown. Peer plays other users on their own OkHttp sockets, and
 * frame searches what the server received from the app.
 */
package vip.kaipao.chat

import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.os.Vibrator
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import stubs.ChatServer

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val networks = app.getSystemService(ConnectivityManager::class.java)
    private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    private val server = ChatServer()
    private val players = mutableListOf<MediaPlayer>()
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var service: ServiceController<PushService>
    private lateinit var web: ShadowWebView
    private lateinit var bridge: MainActivity.Bridge

    /** Another user's client, joined through the server as the page would be. */
    private inner class Peer(token: String) : WebSocketListener() {
        val inbox = LinkedBlockingQueue<JSONObject>()
        /**
         * Uses the same ws URL the app derives from the site, so the peer and the app share one
         * server.
         */
        val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(Prefs.wsUrl(app)).build(), this)

        init {
            socket.send(JSONObject().put("type", "join").put("token", token).toString())
            // Waiting for the me reply ensures the peer has joined before the test goes on.
            assertEquals("me", next().getString("type"))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            inbox.add(JSONObject(text))
        }

        fun next(): JSONObject = inbox.poll(10, TimeUnit.SECONDS)!!
    }

    /**
     * The internet capability is always added. validated can be dropped to describe a network that
     * is present but not yet usable.
     */
    private fun caps(validated: Boolean = true) = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** The next frame of that type that the server received from the app. */
    private fun frame(type: String): JSONObject {
        var found: JSONObject? = null
        // Frames of other types are polled off and discarded, so a later frame call cannot find
        // them.
        await { found = server.received.poll()?.takeIf { it.getString("type") == type }; found != null }
        return found!!
    }

    private fun state() = bridge.state("ann:1")

    private fun idle(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /**
     * The time until the next task on the main looper. After a disconnect, the tests treat that
     * task as the pending reconnect.
     */
    private fun retryDelay() = shadowOf(app.mainLooper).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()

    @Before
    fun start() {
        // commit, not apply, so the site is on disk before the Activity loads it.
        app.getSharedPreferences("kp_prefs", 0).edit().putString("site", server.site).commit()
        allowAlerts(app, players)
        shadowOf(networks).setNetworkCapabilities(networks.activeNetwork, caps())
        activity = Robolectric.buildActivity(MainActivity::class.java).create()
        // startCommand runs onStartCommand, which calls ensure on the new connection.
        service = Robolectric.buildService(PushService::class.java).create().startCommand(0, 1)
        activity.resume()
        web = activity.get().page()
        bridge = activity.get().bridge()
        bridge.login("ann:1")
        await { state() == "connected" }
        // resume ran before login, so the first join already says foreground.
        assertTrue(frame("join").getBoolean("foreground"))
    }

    @After
    fun stop() {
        service.destroy()
        server.close()
    }

    @Test
    fun aChatIsStoredShownAndAlerted() {
        val bob = Peer("bob:1")
        bob.socket.send("""{"type":"chat","text":"hello ann"}""")
        await { JSONObject(bridge.read("ann:1", 0)).getJSONArray("events").length() == 1 }
        val event = JSONObject(bridge.read("ann:1", 0)).getJSONArray("events").getJSONObject(0)
        assertEquals("bob", event.getString("from"))
        assertEquals("hello ann", event.getString("text"))
        // The inbox broadcast reached the Activity, which dispatched appmessages to the page.
        await { web.lastEvaluatedJavascript?.contains("appmessages") == true }
        await { players.singleOrNull()?.isPlaying == true }
        assertArrayEquals(PushService.VIBRATE, vibrator.pattern)
    }

    @Test
    fun soundOffLeavesVibrationAlone() {
        bridge.sound(false)
        Peer("bob:1").socket.send("""{"type":"chat","text":"quiet"}""")
        await { vibrator.isVibrating }
        assertTrue(players.isEmpty())
        assertFalse(Prefs.soundEnabled(app))
    }

    @Test
    fun sendReachesTheOtherUserOnlyWithTheLiveToken() {
        val bob = Peer("bob:1")
        assertTrue(bridge.send("ann:1", """{"type":"pm","to":"bob","text":"hi bob"}"""))
        val pm = bob.next()
        assertEquals("pm", pm.getString("type"))
        assertEquals("ann", pm.getString("from"))
        assertFalse(bridge.send("bob:1", """{"type":"chat","text":"not mine"}"""))
    }

    @Test
    fun presenceProbeAndReconnect() {
        // Pausing reports presence false to the server.
        activity.pause()
        await { server.presence["ann"] == false }
        idle(3_000) // probes are at least 3 s apart from the clock's start
        server.received.clear()
        activity.resume()
        await { server.presence["ann"] == true }
        // Returning to the foreground makes the app send a probe after presence true.
        frame("probe")
        repeat(60) { // 6 s pass while the answer arrives and clears the probe
            // Real sleeps let the socket threads deliver the answer while looper time advances 100
            // ms per step.
            Thread.sleep(20)
            idle(100)
        }
        assertEquals("connected", state())
        // The answered probe keeps the existing session, so no new join is sent.
        assertNull(server.received.firstOrNull { it.getString("type") == "join" })

        bridge.attach("phone-1")
        val join = frame("join")
        assertTrue(join.getBoolean("refresh"))
        assertEquals("phone-1", join.getString("dev"))
        // The refreshed join is followed by a probe as well.
        frame("probe")

        server.close()
        await { state() == "disconnected" }
        val delays = mutableListOf(retryDelay())
        // A capability update for the network in use leaves the pending retry and its backoff alone.
        shadowOf(networks).networkCallbacks.forEach { it.onCapabilitiesChanged(networks.activeNetwork!!, caps()) }
        ShadowLooper.idleMainLooper()
        assertEquals(delays.last(), retryDelay())
        // Each round lets the pending retry run against the closed server and records the next
        // delay, so the delays double: 750, 1500, 3000 ms.
        repeat(2) {
            idle(delays.last())
            await { state() == "disconnected" }
            delays.add(retryDelay())
        }
        assertEquals(listOf(750L, 1_500L, 3_000L), delays)
    }

    @Test
    fun networkLossAndReturn() {
        val callbacks = shadowOf(networks).networkCallbacks
        val lost = networks.activeNetwork!!
        // The active network stops being validated before its loss is reported.
        shadowOf(networks).setNetworkCapabilities(lost, caps(validated = false))
        callbacks.forEach { it.onLost(lost) }
        ShadowLooper.idleMainLooper()
        // With no network the state is offline, yet a retry is already scheduled at the first 750
        // ms step.
        assertEquals("offline", state())
        assertEquals(750L, retryDelay())
        // The old socket is closed too, so the server has no users.
        await { server.users().isEmpty() }

        val fresh: Network = ShadowNetwork.newInstance(7)
        shadowOf(networks).setNetworkCapabilities(lost, caps())
        // A capability change on a different network that is usable brings the connection back,
        // with ann as the only user.
        callbacks.forEach { it.onCapabilitiesChanged(fresh, caps()) }
        await { state() == "connected" }
        await { server.users() == listOf("ann") }
    }

    @Test
    fun kickedStaysOffUntilTheNextLogin() {
        // A second client joining as ann:1 makes the server kick the app, and the kick is saved as
        // the blocked flag.
        Peer("ann:1")
        await { state() == "kicked" }
        assertTrue(Prefs.blocked(app))
        server.received.clear()
        // A full minute of looper time passes without a join, so nothing reconnects while blocked.
        idle(60_000)
        assertNull(server.received.firstOrNull { it.getString("type") == "join" })

        // A new login clears blocked, and the connection comes back.
        bridge.login("ann:1")
        await { state() == "connected" }
    }

    @Test
    fun destroyingTheServiceClosesTheConnection() {
        service.destroy()
        await { server.users().isEmpty() }
        assertNull(PushService.connection)
    }
}
