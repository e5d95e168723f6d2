// Replaces the update server at https://updates.example, which can't be had here: an HTTPS server on
// 127.0.0.1 port 443 (OkHttp's MockWebServer) serving the files of a folder, 404 for anything else.
// Its key and certificate are the test side's updates.p12, which the test JVM also trusts.
package stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class UpdateServer(private val folder: File) : Closeable {
    private val server = MockWebServer()

    /** How many requests the server has answered. */
    val requests: Int get() = server.requestCount

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        javaClass.getResourceAsStream("/updates.p12")!!.use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(managers.keyManagers, null, null)
        server.useHttps(tls.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val file = File(folder, request.requestUrl!!.encodedPath).canonicalFile
                return if (file.isFile && file.path.startsWith(folder.canonicalPath + "/")) {
                    MockResponse().setBody(Buffer().write(file.readBytes()))
                } else MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    override fun close() = server.shutdown()
}
