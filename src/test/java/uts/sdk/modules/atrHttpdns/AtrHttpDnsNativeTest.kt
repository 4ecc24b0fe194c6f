/*
 * Exercises the module's name lookup and text fetch against local DNS-over-HTTPS servers built by
 * doh() and plain origins built by origin(). Both kinds are registered in servers, so closeServers
 * shuts them after each test. Each test builds a resolvers JSON array with resolver() and
 * resolversJson(). It then calls fetchTextByJs, AtrHttpDnsNative.lookup or a Dns from
 * AtrHttpDnsNative.dns, and checks the addresses returned or the four callback arguments. Together
 * the tests pin down resolver order, skipping of unusable resolvers, fallback to system DNS,
 * literal addresses and caching.
 */
package uts.sdk.modules.atrHttpdns

import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.doh.LocalDohResolver

@RunWith(RobolectricTestRunner::class)
class AtrHttpDnsNativeTest {
    /**
     * Every server a helper starts, closed in list order after each test, so a failing assertion
     * still frees its port.
     */
    private val servers = mutableListOf<AutoCloseable>()

    @After
    fun closeServers() = servers.forEach { it.close() }

    /**
     * Groups the pairs by name, so repeating a name gives it several addresses; the returned URL
     * is the resolver's https address on localhost.
     */
    private fun doh(vararg zone: Pair<String, String>): String =
        LocalDohResolver(zone.toList().groupBy({ it.first }, { it.second })).also { servers.add(it) }.start()

    private fun origin(body: String): MockWebServer = MockWebServer().also { server ->
        servers.add(server)
        server.enqueue(MockResponse().setBody(body))
        // Port 0 lets the system pick a free port, read back through server.port when URLs are
        // built.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    private fun address(literal: String) = InetAddress.getByName(literal)

    @Test
    fun fetchTextReachesHostKnownOnlyToTheResolver() {
        val origin = origin("hello")
        val json = resolversJson(resolver("local doh", doh("origin.test" to "127.0.0.1"), "127.0.0.1"))
        val callback = RecordingCallback()
        fetchTextByJs("http://origin.test:${origin.port}/greeting", json, callback)
        // The four values are success, status, body and route, where the route is expected as the
        // answering resolver's name with its space turned into an underscore.
        assertEquals(listOf(true, 200, "hello", "local_doh"), callback.await())
        assertEquals("/greeting", origin.takeRequest().path)
    }

    @Test
    fun fetchTextRejectsAnInvalidUrl() {
        val callback = RecordingCallback()
        fetchTextByJs("not a url", "[]", callback)
        assertEquals(listOf(false, 0, "", "invalid_url"), callback.await())
    }

    @Test
    fun literalAddressNeedsNoResolver() {
        val json = resolversJson(resolver("asked", doh("127.0.0.1" to "127.0.0.44", "[::1]" to "127.0.0.44"), "127.0.0.1"))
        assertEquals(listOf(address("127.0.0.1")), AtrHttpDnsNative.lookup("127.0.0.1", json))
        assertEquals(listOf(address("::1")), AtrHttpDnsNative.lookup("[::1]", json))
    }

    @Test
    fun unusableResolversArePassedOverAndBootstrapIpsAreUsed() {
        val wrong = doh("pick.test" to "127.0.0.11")
        // This resolver would answer ::1 over plain HTTP; requestCount staying 0 below shows it is
        // never queried.
        val plain = origin("""{"Status":0,"Answer":[{"type":28,"TTL":60,"data":"::1"}]}""")
        val json = resolversJson(
            resolver("user info", wrong.replace("https://", "https://user:secret@"), "127.0.0.1"),
            resolver("plain http", "http://localhost:${plain.port}/dns-query", "127.0.0.1"),
            resolver("bad bootstrap", wrong, "not-an-ip", "300.1.1.1"),
            resolver("dead bootstrap", wrong, "127.0.0.2"),
            resolver("right", doh("pick.test" to "127.0.0.22"), "127.0.0.1"),
        )
        assertEquals(listOf(address("127.0.0.22")), AtrHttpDnsNative.lookup("pick.test", json))
        assertEquals(0, plain.requestCount)
    }

    @Test
    fun unknownNameGoesToTheNextResolverThenToSystemDns() {
        val dns = AtrHttpDnsNative.dns(resolversJson(
            resolver("first", doh("first.test" to "127.0.0.11"), "127.0.0.1"),
            resolver("second", doh("second.test" to "127.0.0.22", "second.test" to "::1"), "127.0.0.1"),
        ))
        // second.test has an IPv6 and an IPv4 address, and ::1 is expected first; the first
        // resolver, which lacks the name, must be passed over.
        assertEquals(listOf(address("::1"), address("127.0.0.22")), dns.lookup("second.test"))
        // No resolver knows localhost, so the answer must come from the system resolver.
        assertTrue(dns.lookup("localhost").all { it.isLoopbackAddress })
    }

    @Test
    fun answerWithPositiveTtlIsServedFromTheCache() {
        val resolver = LocalDohResolver(mapOf("cached.test" to listOf("127.0.0.33")))
        val json = resolversJson(resolver("cache", resolver.start(), "127.0.0.1"))
        assertEquals(listOf(address("127.0.0.33")), AtrHttpDnsNative.lookup("cached.test", json))
        // With the resolver shut down, the next lookup can only succeed from the cache kept alive
        // by the 60 s TTL, and the upper-case name checks that the cache ignores case.
        resolver.close()
        assertEquals(listOf(address("127.0.0.33")), AtrHttpDnsNative.lookup("CACHED.test", json))
    }
}
