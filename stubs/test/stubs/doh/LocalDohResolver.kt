// Stand-in for the public DNS-over-HTTPS JSON resolvers that a caller names, which can't be reached
// here: a local HTTPS server on "localhost" answering GET ?name=…&type=… from the zone its starter
// gives (names to IPv4 and IPv6 addresses). Test scope only.
package stubs.doh

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class LocalDohResolver(private val zone: Map<String, List<String>>) : AutoCloseable {
    private val server = MockWebServer()

    /** Starts serving, makes the JVM's default trust accept this server, and returns its URL. */
    fun start(): String {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request.requestUrl!!)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "https://localhost:${server.port}/dns-query"
    }

    override fun close() = server.shutdown()

    private fun answer(url: HttpUrl): MockResponse {
        val name = url.queryParameter("name").orEmpty().lowercase(Locale.ROOT).removeSuffix(".")
        val addresses = zone[name] ?: return json(JSONObject().put("Status", 3))
        // Only the names A and AAAA are read; a numeric type, which public JSON resolvers accept,
        // gets an empty answer here.
        val type = when (url.queryParameter("type")?.uppercase(Locale.ROOT)) {
            "A" -> 1
            "AAAA" -> 28
            else -> 0
        }
        val records = JSONArray()
        for (address in addresses) {
            if (type != 0 && (':' in address) == (type == 28)) {
                records.put(JSONObject().put("name", name).put("type", type).put("TTL", TTL_SECONDS).put("data", address))
            }
        }
        return json(JSONObject().put("Status", 0).put("Answer", records))
    }

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/dns-json").setBody(body.toString())

    companion object {
        // Every record carries this fixed TTL.
        private const val TTL_SECONDS = 60

        // One certificate serves every instance; the JVM's default trust store is pointed at it, as
        // a device trusts a public resolver's certificate.
        private val certificate: HeldCertificate by lazy {
            HeldCertificate.Builder().addSubjectAlternativeName("localhost").build().also { held ->
                val password = "changeit"
                val store = KeyStore.getInstance("PKCS12").apply {
                    load(null, null)
                    setCertificateEntry("local-doh", held.certificate)
                }
                val file = File.createTempFile("local-doh", ".p12").apply { deleteOnExit() }
                file.outputStream().use { store.store(it, password.toCharArray()) }
                System.setProperty("javax.net.ssl.trustStore", file.path)
                System.setProperty("javax.net.ssl.trustStorePassword", password)
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            }
        }
    }
}
