/*
 * Runs the module's WebView proxy against a MockWebServer origin and one local DoH resolver that
 * maps site.test to 127.0.0.1. Before each test, startWebViewProxyByJs is called. The proxy port
 * is then read from the override rules it installs in the ProxyController stub. Tests speak raw
 * HTTP to that loopback port through exchange() or their own socket. They cover plain forwarding,
 * CONNECT tunnels, a slow upload and refusal of malformed requests.
 */
package uts.sdk.modules.atrHttpdns

import androidx.webkit.ProxyController
import java.net.InetAddress
import java.net.Socket
import java.nio.charset.StandardCharsets.ISO_8859_1
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.doh.LocalDohResolver

@RunWith(RobolectricTestRunner::class)
class AtrWebViewProxyTest {
    private val origin = MockWebServer()
    private val doh = LocalDohResolver(mapOf("site.test" to listOf("127.0.0.1")))
    /**
     * Built in startProxy once the resolver's port is known, and reused by the test that starts
     * the proxy a second time.
     */
    private lateinit var resolversJson: String
    private var proxyPort = 0

    @Before
    fun startProxy() {
        origin.start(InetAddress.getByName("127.0.0.1"), 0)
        resolversJson = resolversJson(resolver("local", doh.start(), "127.0.0.1"))
        val callback = RecordingCallback()
        startWebViewProxyByJs(resolversJson, callback)
        assertEquals(listOf(true, "WebView HTTPDNS 代理已启用"), callback.await())
        val rules = ProxyController.getInstance().proxyOverride!!.proxyRules
        assertEquals("direct://", rules.last())
        proxyPort = rules.first().removePrefix("http://127.0.0.1:").toInt()
    }

    @After
    fun stopServers() {
        origin.shutdown()
        doh.close()
    }

    /**
     * Sends the whole request, half-closes the output so the proxy sees end of input, then reads
     * until the proxy closes; ISO-8859-1 maps each byte to one char, so responses compare byte for
     * byte.
     */
    private fun exchange(request: String): String = Socket("127.0.0.1", proxyPort).use { socket ->
        socket.soTimeout = 20_000
        socket.getOutputStream().write(request.toByteArray(ISO_8859_1))
        socket.shutdownOutput()
        String(socket.getInputStream().readBytes(), ISO_8859_1)
    }

    @Test
    fun startPointsTheWebViewAtALiveLoopbackPortAndReportsWhenRunning() {
        // Connecting shows a listener is bound; a second start must still report success.
        Socket("127.0.0.1", proxyPort).close()
        val again = RecordingCallback()
        startWebViewProxyByJs(resolversJson, again)
        assertEquals(listOf(true, "WebView HTTPDNS 代理已启用"), again.await())
    }

    @Test
    fun plainRequestReachesTheOriginInOriginForm() {
        origin.enqueue(MockResponse().setBody("through the proxy"))
        // An absolute-form request line carrying proxy headers, the shape a client sends to an
        // HTTP proxy.
        val response = exchange(
            "GET http://site.test:${origin.port}/page?x=1 HTTP/1.1\r\n" +
                "Proxy-Connection: keep-alive\r\nProxy-Authorization: Basic dTpw\r\nAccept: text/plain\r\n\r\n"
        )
        assertTrue(response, response.startsWith("HTTP/1.1 200") && response.endsWith("through the proxy"))
        val request = origin.takeRequest()
        // The proxy must rewrite the target to origin form, keep Host and ordinary headers, set
        // Connection to close and drop both Proxy- headers.
        assertEquals("GET /page?x=1 HTTP/1.1", request.requestLine)
        assertEquals("site.test:${origin.port}", request.getHeader("Host"))
        assertEquals("close", request.getHeader("Connection"))
        assertEquals("text/plain", request.getHeader("Accept"))
        assertNull(request.getHeader("Proxy-Connection"))
        assertNull(request.getHeader("Proxy-Authorization"))
    }

    @Test
    fun connectTunnelCarriesBytesBothWays() {
        origin.enqueue(MockResponse().setBody("tunnelled"))
        val response = exchange(
            "CONNECT site.test:${origin.port} HTTP/1.1\r\n\r\n" + "GET /inside HTTP/1.1\r\nHost: site.test\r\n\r\n"
        )
        // The established line and its blank line must come first, followed directly by the
        // origin's own response.
        assertTrue(response, response.startsWith("HTTP/1.1 200 Connection Established\r\n\r\nHTTP/1.1 200 OK"))
        assertTrue(response, response.endsWith("tunnelled"))
        assertEquals("/inside", origin.takeRequest().path)
    }

    @Test
    fun tunnelStaysOpenWhileOnlyTheUploadCarriesBytesPastTheIdleLimit() {
        origin.enqueue(MockResponse().setBody("upload received"))
        Socket("127.0.0.1", proxyPort).use { socket ->
            val out = socket.getOutputStream()
            // Content-Length 26 matches the 26 letters written one at a time below.
            out.write(
                ("CONNECT site.test:${origin.port} HTTP/1.1\r\n\r\n" +
                    "POST /upload HTTP/1.1\r\nHost: site.test\r\nContent-Length: 26\r\n\r\n").toByteArray(ISO_8859_1)
            )
            // One byte every 5 s: the download side stays quiet for over the proxy's 120 s idle limit.
            for (letter in 'a'..'z') {
                Thread.sleep(5_000)
                out.write(letter.code)
                out.flush()
            }
            socket.shutdownOutput()
            socket.soTimeout = 20_000
            val response = String(socket.getInputStream().readBytes(), ISO_8859_1)
            assertTrue(response, response.endsWith("upload received"))
        }
        // Every byte of the slow upload must reach the origin, in order.
        assertEquals("abcdefghijklmnopqrstuvwxyz", origin.takeRequest().body.readUtf8())
    }

    @Test
    fun malformedRequestsAreRefused() {
        // A request line without an HTTP version draws a 400.
        assertTrue(exchange("GET /\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request"))
        // A CONNECT target without a port gets no response at all, only a closed connection, and
        // neither request may reach the origin.
        assertEquals("", exchange("CONNECT site.test HTTP/1.1\r\n\r\n"))
        assertEquals(0, origin.requestCount)
    }
}
