/*
 * Plays the host app by hand. It parses the zone property into names and address lists and serves
 * them from a local DoH resolver. It fetches the url property through fetchTextByJs and prints the
 * result, then starts the WebView proxy. Finally it reads the first proxy rule the stub controller
 * kept and sends the same url through it, with an OkHttpClient standing in for the WebView. Every
 * step runs inside use, so the resolver stays open throughout.
 */
package uts.sdk.modules.atrHttpdns

import androidx.webkit.ProxyController
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.doh.LocalDohResolver

/**
 * The host example: plays the script layer that loads this module, then the WebView. Not part of
 * the test run; start it with
 * mvn -q test -Dtest=HostExample -Dzone='origin.test=127.0.0.1' -Durl=http://origin.test:8000/
 * zone: name=address[,address…][;name=…], served by the local DNS-over-HTTPS resolver stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val zone = System.getProperty("zone", "").split(';').filter { '=' in it }.associate { entry ->
            entry.substringBefore('=').trim().lowercase(Locale.ROOT) to entry.substringAfter('=').split(',').map { it.trim() }
        }
        val url = System.getProperty("url", "")
        LocalDohResolver(zone).use { doh ->
            val resolversJson = resolversJson(resolver("local doh", doh.start(), "127.0.0.1"))

            val fetched = RecordingCallback()
            fetchTextByJs(url, resolversJson, fetched)
            // The last argument is the route on success or an error code otherwise.
            val (success, status, body, routeOrError) = fetched.await()
            println("fetchText success=$success status=$status route/error=$routeOrError\n$body")

            val started = RecordingCallback()
            startWebViewProxyByJs(resolversJson, started)
            val (enabled, reason) = started.await()
            println("startWebViewProxy enabled=$enabled reason=$reason")

            // Stops quietly if no override was set or its first rule is not an HTTP URL.
            val proxy = ProxyController.getInstance().proxyOverride?.proxyRules?.first()?.toHttpUrlOrNull() ?: return
            // An unparsable url also ends the run here, after the fetch has already reported its
            // error.
            val target = url.toHttpUrlOrNull() ?: return
            val webView = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxy.host, proxy.port))).build()
            webView.newCall(Request.Builder().url(target).build()).execute().use { response ->
                println("WebView through proxy ${proxy.host}:${proxy.port} status=${response.code}\n${response.body?.string()}")
            }
        }
    }
}
