// Replaces the chat server, which can't be had here: a WebSocket server on 127.0.0.1 (OkHttp's
// MockWebServer does the socket work) speaking what MessageConnection speaks. A token's user is the
// part before its first ':'.
package stubs

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class ChatServer : Closeable {
    private val server = MockWebServer()
    private val joined = ConcurrentHashMap<WebSocket, String>() // socket -> token

    /** Each user's last appPresence foreground value. */
    val presence = ConcurrentHashMap<String, Boolean>()

    /** Every frame received, in order. */
    val received = LinkedBlockingQueue<JSONObject>()

    val site: String get() = server.url("/").toString()

    fun users(): List<String> = joined.values.map(::user)

    private fun user(token: String) = token.substringBefore(':')

    private fun event(type: String, from: String, text: String) =
        JSONObject().put("type", type).put("from", user(from)).put("text", text)

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = JSONObject(text)
            received.add(frame)
            val from = joined[webSocket]
            when (frame.optString("type")) {
                "join" -> {
                    val token = frame.getString("token")
                    // A token signs in on one socket at a time: the earlier one is kicked.
                    for ((other, held) in joined) if (held == token && other != webSocket) {
                        joined.remove(other)
                        other.send(JSONObject().put("type", "kicked").toString())
                        other.close(4001, "kicked")
                    }
                    joined[webSocket] = token
                    webSocket.send(JSONObject().put("type", "me").put("name", user(token)).toString())
                }
                "probe" -> webSocket.send(JSONObject().put("type", "probe").put("id", frame.opt("id")).toString())
                "chat" -> if (from != null) {
                    val out = event("chat", from, frame.optString("text")).toString()
                    for (other in joined.keys) if (other != webSocket) other.send(out)
                }
                "pm" -> if (from != null) {
                    val to = frame.optString("to")
                    val out = event("pm", from, frame.optString("text")).put("to", to).toString()
                    for ((other, held) in joined) if (user(held) == to) other.send(out)
                }
                "appPresence" -> if (from != null) presence[user(from)] = frame.getBoolean("foreground")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            joined.remove(webSocket)
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            joined.remove(webSocket)
        }
    }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/ws") MockResponse().withWebSocketUpgrade(listener)
                else MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The server goes away: open sockets drop and new connections are refused. */
    override fun close() {
        for (socket in joined.keys) socket.close(1001, "server gone")
        joined.clear()
        server.shutdown()
    }
}
