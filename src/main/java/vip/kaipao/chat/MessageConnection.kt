/*
 * Keeps one authenticated WebSocket to the chat server alive, reconnecting with backoff when the
 * default network changes, the socket fails or authentication or a health probe times out.
 * connect() opens the socket, onOpen sends a join, and a "me" reply marks the session connected;
 * other messages go to receive and every state change goes to changed. All mutable state is
 * changed on the main thread: socket and network callbacks post there, and generation, bumped by
 * each reset(), makes callbacks from replaced sockets and stale timers do nothing. A partial wake
 * lock is held around connecting, short retries and probes, and close() ends the instance for
 * good.
 */
package vip.kaipao.chat

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class MessageConnection(
    private val context: Context,
    private val receive: (String) -> Unit,
    private val changed: (String) -> Unit,
) {
    /**
     * An immutable snapshot replaced as a whole, so send() on any thread sees a token, socket and
     * state that belong together.
     */
    private data class Session(
        val token: String = "",
        val socket: WebSocket? = null,
        val state: String = "disconnected",
    )

    private val main = Handler(Looper.getMainLooper())
    private val networks = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Not reference counted, so one release drops it however many timed acquires preceded it.
     */
    private val wake = context.getSystemService(PowerManager::class.java)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kaipao:transport")
        .apply { setReferenceCounted(false) }
    private val http = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var session = Session()
    // Bumped on every reset so callbacks from older sockets are ignored
    private var generation = 0
    /**
     * Counts consecutive failed attempts to size the retry delay; cleared by a "me" reply and by a
     * switch to a new network.
     */
    private var failures = 0
    /**
     * The network the last connection was made on, compared against the network callbacks.
     */
    private var network: Network? = null
    private var retryTask: Runnable? = null
    /**
     * The pending timeout for either the authentication reply or the current health probe; only
     * one exists at a time.
     */
    private var deadline: Runnable? = null
    /**
     * The id of the health probe awaiting its echo, empty when none is outstanding.
     */
    private var probe = ""
    private var lastProbe = 0L
    private var closed = false
    private var device = ""

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(net: Network, caps: NetworkCapabilities) {
            main.post {
                // Only networks with validated internet access trigger a connection.
                if (closed || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ) return@post
                // Updates for the network already in use are ignored unless it was offline, so a
                // pending retry keeps its backoff.
                if (network != net || session.state == "offline") {
                    network = net
                    failures = 0
                    connect()
                }
            }
        }

        override fun onLost(net: Network) {
            main.post {
                // Loss of any network other than the one in use is ignored.
                if (closed || network != net) return@post
                network = null
                reset()
                publish("offline")
                scheduleRetry()
            }
        }
    }

    init {
        networks.registerDefaultNetworkCallback(callback)
    }

    /**
     * Reports the live state only for the non-empty token of the current session; any other token
     * reads as disconnected.
     */
    fun state(token: String): String =
        if (token == session.token && token.isNotEmpty()) session.state else "disconnected"

    fun ensure(attach: Boolean = false, dev: String = "") {
        // Must run on the main thread, since it reads and starts the main-thread-only connection
        // state; otherwise check throws.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (dev.isNotEmpty()) device = dev
        if (closed || Prefs.blocked(context)) return
        val token = Prefs.token(context)
        if (token.isEmpty()) return
        // A changed login token or a missing socket starts a fresh connection; a session still
        // connecting is left alone.
        if (session.token != token || session.socket == null) {
            connect()
            return
        }
        if (session.state == "connected") {
            if (attach) join(true)
            checkHealth()
        }
    }

    fun send(token: String, body: String): Boolean {
        val current = session
        // The token must match the session and the stored preference and the session must be
        // connected, so nothing is sent under a logged-out or replaced token.
        if (token.isEmpty() || token != current.token || token != Prefs.token(context) ||
            current.state != "connected"
        ) return false
        val result = current.socket?.send(body) == true
        if (!result) {
            // A rejected send fails the connection on the main thread, but only if no reconnect
            // has replaced the session meanwhile.
            main.post {
                if (session === current) failed(generation, "send rejected")
            }
        }
        return result
    }

    fun presence(foreground: Boolean) {
        if (closed) return
        if (session.state == "connected") {
            session.socket?.send(JSONObject()
                .put("type", "appPresence")
                .put("foreground", foreground)
                .toString())
            if (foreground) checkHealth()
        } else if (foreground) {
            // Going to the foreground while not connected reconnects, which also requires the main
            // thread.
            ensure()
        }
    }

    private fun publish(state: String) {
        session = session.copy(state = state)
        changed(state)
        Log.i("KPIM", "state=$state generation=$generation failures=$failures")
    }

    /**
     * Drops the current socket and timers without publishing a state; callers publish whatever
     * state follows.
     */
    private fun reset() {
        // Invalidates every callback and timer that captured the old generation.
        generation++
        retryTask?.let(main::removeCallbacks)
        deadline?.let(main::removeCallbacks)
        retryTask = null
        deadline = null
        probe = ""
        if (wake.isHeld) wake.release()
        val old = session.socket
        // The token is reread from preferences, so a new login is picked up; the state falls back
        // to "disconnected".
        session = Session(token = Prefs.token(context))
        // Cancelled after the swap, so its failure callbacks find a newer generation and are
        // ignored.
        old?.cancel()
    }

    private fun available(): Boolean {
        val active = networks.activeNetwork ?: return false
        val caps = networks.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun connect() {
        if (closed || Prefs.blocked(context)) return
        reset()
        // With no stored token the session stays "disconnected" and no retry is scheduled.
        if (session.token.isEmpty()) return
        if (!available()) {
            publish("offline")
            scheduleRetry()
            return
        }
        network = networks.activeNetwork
        // Keeps the CPU awake through the handshake and the 12 s authentication wait, with some
        // margin.
        wake.acquire(15_000L)
        publish("connecting")
        // Captured so each listener and timer can tell whether its socket is still the current
        // one.
        val current = generation
        val token = session.token
        val request = Request.Builder()
            .url(Prefs.wsUrl(context))
            .header("User-Agent", "KaipaoApp/2.0 Android")
            .build()
        val socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                main.post {
                    // A socket that opens after being replaced is cancelled instead of joined.
                    if (current != generation || closed) {
                        ws.cancel()
                    } else {
                        join(false)
                    }
                }
            }

            override fun onMessage(ws: WebSocket, text: String) {
                main.post {
                    // Messages are dropped if the socket is stale or the stored token changed
                    // since connecting.
                    if (current != generation || closed || token != Prefs.token(context)) return@post
                    val json = try {
                        JSONObject(text)
                    } catch (_: Exception) {
                        return@post
                    }
                    when (json.optString("type")) {
                        "me" -> {
                            deadline?.let(main::removeCallbacks)
                            deadline = null
                            failures = 0
                            receive(text)
                            if (wake.isHeld) wake.release()
                            publish("connected")
                            return@post
                        }
                        "probe" -> {
                            // Only the echo of the outstanding probe clears its timeout; older or
                            // unknown ids leave it running.
                            if (probe == json.optString("id")) {
                                probe = ""
                                deadline?.let(main::removeCallbacks)
                                deadline = null
                                if (wake.isHeld) wake.release()
                            }
                        }
                        "kicked" -> {
                            // Being kicked blocks the app, so failed, scheduleRetry and connect
                            // all stop until the blocked flag is cleared.
                            Prefs.setBlocked(context, true)
                            reset()
                            publish("kicked")
                        }
                    }
                    // Every type except "me", including probe and kicked messages, also reaches
                    // receive.
                    receive(text)
                }
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // Answers the server's close handshake, then treats it as a failure so a retry
                // follows.
                ws.close(code, reason)
                main.post { failed(current, "close $code") }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                val reason = "${t.javaClass.simpleName} ${t.message.orEmpty()}"
                main.post { failed(current, reason) }
            }
        })
        // newWebSocket returns before connecting, so the socket is stored at once and later
        // callbacks arrive through the listener.
        session = session.copy(socket = socket)
        val task = Runnable { failed(current, "authentication timeout") }
        deadline = task
        // If no "me" reply arrives within 12 s the attempt fails and is retried.
        main.postDelayed(task, 12_000L)
    }

    /**
     * refresh is false on the first join after opening and true when ensure asks to reattach a
     * connected session.
     */
    private fun join(refresh: Boolean) {
        session.socket?.send(JSONObject()
            .put("type", "join")
            .put("token", session.token)
            .put("app", true)
            .put("foreground", Prefs.foreground(context))
            .put("dev", device)
            .put("refresh", refresh)
            .toString())
    }

    private fun checkHealth() {
        val now = SystemClock.elapsedRealtime()
        // At most one probe is outstanding, none starts within 3 s of the last, and only connected
        // sessions are probed.
        if (probe.isNotEmpty() || now - lastProbe < 3_000L || session.state != "connected") return
        lastProbe = now
        probe = now.toString()
        val current = generation
        // The 6 s wake lock outlasts the 5 s reply deadline.
        wake.acquire(6_000L)
        session.socket?.send(JSONObject().put("type", "probe").put("id", probe).toString())
        val task = Runnable { failed(current, "probe timeout") }
        deadline = task
        main.postDelayed(task, 5_000L)
    }

    private fun failed(current: Int, reason: String) {
        // Stale generations, a closed instance or a blocked app end here without logging or
        // retrying.
        if (current != generation || closed || Prefs.blocked(context)) return
        Log.w("KPIM", "transport failure $reason")
        reset()
        // Distinguishes a server-side failure from a lost network for the listener.
        publish(if (available()) "disconnected" else "offline")
        scheduleRetry()
    }

    private fun scheduleRetry() {
        // Only one retry is pending at a time; later calls keep the existing delay.
        if (closed || Prefs.blocked(context) || retryTask != null) return
        // Exponential backoff from 750 ms, capped at 30 s
        val delay = minOf(30_000L, 750L shl minOf(failures++, 5))
        // The CPU is kept awake only for short waits on a usable network, long enough for the wait
        // plus a connection attempt.
        if (delay <= 3_000L && available()) wake.acquire(15_000L + delay)
        val task = Runnable {
            retryTask = null
            connect()
        }
        retryTask = task
        main.postDelayed(task, delay)
    }

    fun close() {
        // Set first so callbacks already posted to the main thread do nothing; the instance cannot
        // reconnect afterward.
        closed = true
        reset()
        networks.unregisterNetworkCallback(callback)
        // Stops OkHttp's worker threads and drops pooled connections, so the client is not used
        // again.
        http.dispatcher.executorService.shutdown()
        http.connectionPool.evictAll()
    }
}
