/*
 * Resolves hostnames through DNS-over-HTTPS resolvers that speak the JSON format, and fetches text
 * over HTTP(S) using that resolution. Every entry point funnels into resolve, which returns IP
 * literals directly, then checks a shared TTL cache, then tries each resolver parsed from a JSON
 * array, and otherwise falls back to system DNS. A resolver is asked for AAAA and then A records
 * through query, all within one shared deadline. fetchText notes which route produced the
 * addresses and, if a request over a resolver-derived address fails, retries once with system DNS.
 * Results are posted to the main thread.
 */
package uts.sdk.modules.atrHttpdns

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.JvmStatic

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

object AtrHttpDnsNative {
    private const val TAG = "[HttpDNS]"
    private const val MAX_RESOLVERS = 8
    /**
     * Caps each DNS-over-HTTPS call's connect and read phases; the call timeout is further cut to
     * whatever remains of the lookup budget.
     */
    private const val SINGLE_QUERY_BUDGET_MS = 2000L
    /**
     * Total time one resolve may spend across all resolvers, measured on the monotonic
     * elapsedRealtime clock so wall-clock changes cannot stretch or cut it.
     */
    private const val LOOKUP_BUDGET_MS = 9000L
    /**
     * A resolver reply larger than this is treated as a failed query rather than parsed.
     */
    private const val MAX_RESPONSE_BYTES = 64 * 1024
    /**
     * TTL given to an accepted record that has no TTL field.
     */
    private const val DEFAULT_TTL_SECONDS = 60L
    /**
     * Upper bound on how long a cached answer lives, and the starting value from which query takes
     * the minimum record TTL.
     */
    private const val MAX_TTL_SECONDS = 3600L
    /**
     * Process-wide and shared by all callers; expired entries are removed only when a later read
     * finds them stale.
     */
    private val cache = ConcurrentHashMap<CacheKey, CacheEntry>()
    /**
     * Every fetchText result is posted here, so callbacks run on the Android main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Throws UnknownHostException for a blank hostname, or when the final system DNS fallback
     * fails.
     */
    @JvmStatic
    @Throws(UnknownHostException::class)
    fun lookup(hostname: String, resolversJson: String): List<InetAddress> = resolve(hostname, resolversJson).addresses

    /**
     * Adapter so any OkHttp client can use the same resolver list; resolvers are parsed again on
     * each cache miss.
     */
    @JvmStatic
    fun dns(resolversJson: String): Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> = AtrHttpDnsNative.lookup(hostname, resolversJson)
    }

    /**
     * The callback receives success flag, status code, body, and either the route label (on a
     * response) or an error code such as invalid_url or request_failed.
     */
    @JvmStatic
    fun fetchText(
        url: String,
        resolversJson: String,
        callback: (Boolean, Int, String, String) -> Unit,
    ) {
        val parsed = url.toHttpUrlOrNull()
        // Unparsable URLs and schemes other than http/https are rejected before any network work,
        // still through the main-thread callback.
        if (parsed == null || (parsed.scheme != "https" && parsed.scheme != "http")) {
            deliver(callback, false, 0, "", "invalid_url")
            return
        }
        val host = parsed.host
        // Written by the Dns lookup on an OkHttp thread and read in the callbacks, hence atomic;
        // it stays unresolved if the call fails before DNS runs.
        val routeLabel = AtomicReference("unresolved")
        val resolverDns = object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                val lookup = resolve(hostname, resolversJson)
                routeLabel.set(lookup.source)
                return lookup.addresses
            }
        }
        val request = Request.Builder().url(parsed).get().build()
        originClient(resolverDns).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val route = routeLabel.get()
                Log.w(TAG, "request failed host=$host route=$route cause=${e.javaClass.simpleName}")
                // Retries only when the address came from a named resolver or from a cache entry
                // (labelled cache:<resolver>), because literal or system routes gain nothing from
                // a second system lookup.
                if (route !in listOf("unresolved", "literal", "system") || route.startsWith("cache:")) {
                    Log.i(TAG, "request retry with system DNS host=$host")
                    originClient(Dns.SYSTEM).newCall(request).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Log.w(TAG, "system request failed host=$host cause=${e.javaClass.simpleName}")
                            deliver(callback, false, 0, "", "system_request_failed")
                        }

                        override fun onResponse(call: Call, response: Response) {
                            handleResponse(host, "system_after_httpdns_failure", response, callback)
                        }
                    })
                    return
                }
                // No retry for literal, system, or unresolved routes; the failure is reported
                // directly.
                deliver(callback, false, 0, "", "request_failed")
            }

            override fun onResponse(call: Call, response: Response) {
                handleResponse(host, routeLabel.get(), response, callback)
            }
        })
    }

    /**
     * Connect 8 s, read 15 s, whole call 25 s; redirects follow OkHttp defaults, unlike the
     * resolver client.
     */
    private fun originClient(dns: Dns): OkHttpClient = OkHttpClient.Builder()
        .dns(dns)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    private fun handleResponse(
        host: String,
        route: String,
        response: Response,
        callback: (Boolean, Int, String, String) -> Unit,
    ) {
        // use closes the response on every path, including the early return when the body cannot
        // be read.
        response.use {
            val statusCode = it.code
            val body = try {
                it.body?.string().orEmpty()
            } catch (e: IOException) {
                Log.w(TAG, "response read failed host=$host cause=${e.javaClass.simpleName}")
                // A read failure still reports the status code that was received.
                deliver(callback, false, statusCode, "", "response_read_failed")
                return
            }
            Log.i(TAG, "request result host=$host route=$route status=$statusCode")
            // Only exactly 200 counts as success; a 204 or 404 is delivered with ok false but with
            // its body and route.
            deliver(callback, statusCode == 200, statusCode, body, route)
        }
    }

    private fun deliver(
        callback: (Boolean, Int, String, String) -> Unit,
        ok: Boolean,
        statusCode: Int,
        body: String,
        routeOrError: String,
    ) {
        mainHandler.post { callback(ok, statusCode, body, routeOrError) }
    }

    /**
     * Returns addresses with a source label: literal, a resolver name, cache:<name>, or system.
     */
    private fun resolve(hostname: String, resolversJson: String): Lookup {
        // Trimmed, lower-cased host is used for both literal parsing and the cache key, so
        // Example.COM and example.com share one entry.
        val normalizedHost = hostname.trim().lowercase(Locale.ROOT)
        if (normalizedHost.isEmpty()) throw UnknownHostException("empty hostname")
        parseLiteral(normalizedHost)?.let { return Lookup(listOf(it), "literal") }

        // Keyed on the exact JSON text, so two differently formatted but equivalent resolver lists
        // keep separate entries.
        val key = CacheKey(normalizedHost, resolversJson)
        val cached = cache[key]
        if (cached != null) {
            if (System.currentTimeMillis() < cached.expiresAtMillis) {
                Log.i(TAG, "cache hit host=$normalizedHost source=${cached.source}")
                return Lookup(cached.addresses, "cache:${cached.source}")
            }
            // Two-argument remove deletes only this stale entry, leaving alone one another thread
            // may have just stored.
            cache.remove(key, cached)
        }

        // One deadline covers every resolver; query also checks it, so a slow first resolver can
        // leave later ones no time.
        val deadline = SystemClock.elapsedRealtime() + LOOKUP_BUDGET_MS
        val resolvers = parseResolvers(resolversJson)
        for (resolver in resolvers) {
            if (SystemClock.elapsedRealtime() >= deadline) {
                Log.w(TAG, "resolver deadline reached host=$normalizedHost")
                break
            }
            Log.i(TAG, "resolver attempt host=$normalizedHost resolver=${resolver.name}")
            val answer = resolveWith(resolver, normalizedHost, deadline)
            if (answer != null && answer.addresses.isNotEmpty()) {
                val source = resolver.name
                // A zero TTL (from a record or from defaults) yields an uncached answer; e.g. TTL
                // 86400 is capped to 3600 and expires 3,600,000 ms from now.
                if (answer.ttlSeconds > 0) {
                    val ttl = answer.ttlSeconds.coerceAtMost(MAX_TTL_SECONDS)
                    cache[key] = CacheEntry(
                        addresses = answer.addresses,
                        expiresAtMillis = System.currentTimeMillis() + ttl * 1000,
                        source = source,
                    )
                }
                Log.i(TAG, "resolver selected host=$normalizedHost resolver=${resolver.name}${answer.addresses.size}")
                return Lookup(answer.addresses, source)
            }
        }
        Log.w(TAG, "all resolvers failed; system DNS fallback host=$normalizedHost")
        // Reached when no resolver answers or the JSON is invalid or empty; system DNS errors
        // propagate to the caller.
        return Lookup(Dns.SYSTEM.lookup(normalizedHost), "system")
    }

    private fun parseResolvers(json: String): List<Resolver> {
        // Malformed JSON yields no resolvers, which sends resolve straight to system DNS.
        val array = try { JSONArray(json) } catch (_: Exception) { return emptyList() }
        val out = mutableListOf<Resolver>()
        // Only the first eight array positions are examined, skipped entries included.
        for (i in 0 until minOf(array.length(), MAX_RESOLVERS)) {
            val item = array.optJSONObject(i) ?: continue
            val rawUrl = item.optString("url", "")
            val url = rawUrl.toHttpUrlOrNull() ?: continue
            // Only plain https endpoints without credentials are kept.
            if (url.scheme != "https" || url.username.isNotEmpty() || url.password.isNotEmpty()) continue
            val rawBootstrap = item.optJSONArray("bootstrapIps")
            val bootstrap = mutableListOf<InetAddress>()
            if (rawBootstrap != null) {
                for (j in 0 until rawBootstrap.length()) {
                    val parsed = parseLiteral(rawBootstrap.optString(j, "")) ?: continue
                    if (parsed !in bootstrap) bootstrap.add(parsed)
                }
                // A non-empty bootstrap list with no valid IP drops the resolver; an absent or
                // empty list keeps it without bootstrap IPs.
                if (rawBootstrap.length() > 0 && bootstrap.isEmpty()) continue
            }
            // Name defaults to the endpoint host, is cut to 64 characters, and has other
            // characters replaced by underscores, since it appears in logs and as the route label.
            out.add(Resolver(item.optString("name", "").ifBlank { url.host }.take(64).replace(Regex("[^A-Za-z0-9._-]"), "_"), rawUrl, bootstrap))
        }
        return out
    }

    private fun resolveWith(resolver: Resolver, host: String, deadlineMillis: Long): Answer? {
        val endpoint = resolver.url.toHttpUrlOrNull() ?: return null
        val ownDns = object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                // This client may only reach the resolver's own host; any other name, such as a
                // redirect target, fails.
                if (!hostname.equals(endpoint.host, ignoreCase = true)) throw UnknownHostException(hostname)
                // 依次使用自举 IP、字面 IP 形式的 endpoint 主机，最后才回退到系统 DNS。
                return if (resolver.bootstrapIps.isNotEmpty()) resolver.bootstrapIps
                else parseLiteral(endpoint.host)?.let { listOf(it) } ?: Dns.SYSTEM.lookup(hostname)
            }
        }
        // Redirects are refused so a query cannot be sent to a host this Dns would not resolve.
        val client = OkHttpClient.Builder()
            .dns(ownDns)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(SINGLE_QUERY_BUDGET_MS, TimeUnit.MILLISECONDS)
            .readTimeout(SINGLE_QUERY_BUDGET_MS, TimeUnit.MILLISECONDS)
            .build()
        // AAAA runs first, so IPv6 addresses precede IPv4 in the result; either query may fail
        // without discarding the other.
        val ipv6 = query(client, endpoint, host, "AAAA", 28, resolver.name, deadlineMillis)
        val ipv4 = query(client, endpoint, host, "A", 1, resolver.name, deadlineMillis)
        val addresses = mutableListOf<InetAddress>()
        ipv6?.let { addresses.addAll(it.addresses) }
        ipv4?.let { addresses.addAll(it.addresses) }
        if (addresses.isEmpty()) return null
        // Cache lifetime follows the shorter answer, e.g. AAAA TTL 300 and A TTL 60 give 60.
        val ttlSeconds = listOfNotNull(ipv6?.ttlSeconds, ipv4?.ttlSeconds).minOrNull() ?: 0L
        return Answer(addresses.distinct(), ttlSeconds)
    }

    private fun query(client: OkHttpClient, endpoint: HttpUrl, host: String, type: String, qtype: Int, resolverName: String, deadlineMillis: Long): Answer? {
        // Returns null without a network call once the shared deadline has passed.
        val remaining = deadlineMillis - SystemClock.elapsedRealtime()
        if (remaining <= 0L) return null
        val url = endpoint.newBuilder().setQueryParameter("name", host).setQueryParameter("type", type).build()
        val request = Request.Builder().url(url).header("Accept", "application/dns-json").get().build()
        return try {
            val call = client.newCall(request)
            // Per-call timeout is the smaller of what remains and 2000 ms, e.g. 700 ms left gives
            // 700.
            call.timeout().timeout(minOf(remaining, SINGLE_QUERY_BUDGET_MS), TimeUnit.MILLISECONDS)
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "resolver response host=$host resolver=$resolverName type=$type status=${response.code}")
                    return null
                }
                // An oversized or missing body counts as no answer; JSON parse errors fall to the
                // catch below.
                val text = readLimited(response, MAX_RESPONSE_BYTES) ?: return null
                val root = JSONObject(text)
                // Any non-zero DNS status (such as NXDOMAIN) counts as no answer.
                if (root.optInt("Status", 0) != 0) return null
                val answers = root.optJSONArray("Answer") ?: return null
                val addresses = mutableListOf<InetAddress>()
                var ttl = MAX_TTL_SECONDS
                for (i in 0 until answers.length()) {
                    val record = answers.optJSONObject(i) ?: continue
                    // Skips CNAME and other record types that share the Answer array.
                    if (record.optInt("type", -1) != qtype) continue
                    parseLiteral(record.optString("data", ""))?.let {
                        // A records must yield 4-byte addresses and AAAA records 16-byte ones, so
                        // mismatched data is ignored.
                        if ((qtype != 1 || it.address.size == 4) && (qtype != 28 || it.address.size == 16)) {
                            addresses.add(it)
                            // TTL is the minimum over accepted records only; a negative value
                            // becomes 0, which prevents caching.
                            ttl = minOf(ttl, record.optLong("TTL", DEFAULT_TTL_SECONDS).coerceAtLeast(0))
                        }
                    }
                }
                if (addresses.isEmpty()) null else Answer(addresses, ttl)
            }
        } catch (exception: Exception) {
            Log.w(TAG, "resolver failed host=$host resolver=$resolverName type=$type cause=${exception.javaClass.simpleName}")
            null
        }
    }

    /**
     * Leaves closing to the caller's use block; decodes as UTF-8.
     */
    private fun readLimited(response: Response, maxBytes: Int): String? {
        val stream = response.body?.byteStream() ?: return null
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = stream.read(buffer)
            if (count < 0) break
            // Fails before exceeding the cap, e.g. 62 KiB held plus a 4 KiB chunk returns null.
            if (output.size() + count > maxBytes) return null
            output.write(buffer, 0, count)
        }
        return output.toString(Charsets.UTF_8.name())
    }

    /**
     * Only numeric IPv4 or IPv6 text is accepted, so no DNS query is ever issued here.
     */
    private fun parseLiteral(value: String): InetAddress? {
        var literal = value.trim()
        // Brackets, as in URL host form [::1], are stripped before parsing.
        if (literal.startsWith("[") && literal.endsWith("]")) literal = literal.substring(1, literal.length - 1)
        val bytes = parseIpv4(literal) ?: parseIpv6(literal) ?: return null
        return try {
            InetAddress.getByAddress(bytes)
        } catch (_: UnknownHostException) {
            null
        }
    }

    private fun parseIpv4(value: String): ByteArray? {
        val parts = value.split('.')
        if (parts.size != 4) return null
        return ByteArray(4) { index ->
            val part = parts[index]
            // Exactly four dotted parts of one to three digits in 0..255; leading zeros are
            // accepted, so 010 reads as 10.
            if (part.isEmpty() || part.length > 3 || part.any { !it.isDigit() }) return null
            val number = part.toIntOrNull() ?: return null
            if (number !in 0..255) return null
            number.toByte()
        }
    }

    private fun parseIpv6(value: String): ByteArray? {
        // Zone-scoped addresses with % and texts over 45 characters are rejected.
        if (":" !in value || value.length > 45 || "%" in value) return null
        val split = value.indexOf("::")
        // A second :: is ambiguous and rejected.
        if (split >= 0 && value.indexOf("::", split + 2) >= 0) return null
        val left = if (split >= 0) value.substring(0, split) else value
        val right = if (split >= 0) value.substring(split + 2) else ""
        val leftGroups = parseIpv6Groups(left, split < 0) ?: return null
        val rightGroups = if (split >= 0) parseIpv6Groups(right, true) ?: return null else emptyList()
        val total = leftGroups.size + rightGroups.size
        // Without :: exactly eight groups are needed; with :: fewer than eight, so it always
        // stands for at least one zero group.
        if (if (split < 0) total != 8 else total >= 8) return null
        val groups = ArrayList<Int>(8)
        groups.addAll(leftGroups)
        // E.g. 2001:db8::1 gives two left groups and one right, so five zero groups are inserted
        // between them.
        if (split >= 0) repeat(8 - total) { groups.add(0) }
        groups.addAll(rightGroups)
        if (groups.size != 8) return null
        // Each 16-bit group is written big-endian into two bytes.
        return ByteArray(16).also { bytes ->
            groups.forEachIndexed { index, group ->
                bytes[index * 2] = (group ushr 8).toByte()
                bytes[index * 2 + 1] = group.toByte()
            }
        }
    }

    private fun parseIpv6Groups(part: String, allowIpv4: Boolean): List<Int>? {
        if (part.isEmpty()) return emptyList()
        // A leading or trailing single colon, or an empty segment, makes the text invalid.
        if (part.startsWith(':') || part.endsWith(':')) return null
        val parts = part.split(':')
        val groups = mutableListOf<Int>()
        parts.forEachIndexed { index, segment ->
            if (segment.isEmpty()) return null
            if (segment.contains('.')) {
                if (!allowIpv4 || index != parts.lastIndex) return null
                val bytes = parseIpv4(segment) ?: return null
                groups.add(((bytes[0].toInt() and 0xff) shl 8) or (bytes[1].toInt() and 0xff))
                groups.add(((bytes[2].toInt() and 0xff) shl 8) or (bytes[3].toInt() and 0xff))
            } else {
                // Each hex group is one to four digits, so its value fits in 16 bits.
                if (segment.length !in 1..4 || segment.any { !it.isDigit() && it.lowercaseChar() !in 'a'..'f' }) return null
                groups.add(segment.toInt(16))
            }
        }
        return groups
    }

    private data class CacheKey(val hostname: String, val resolversJson: String)
    private data class CacheEntry(val addresses: List<InetAddress>, val expiresAtMillis: Long, val source: String)
    /**
     * source is the route label passed on to fetchText and its callback.
     */
    private data class Lookup(val addresses: List<InetAddress>, val source: String)
    private data class Answer(val addresses: List<InetAddress>, val ttlSeconds: Long)
    private data class Resolver(val name: String, val url: String, val bootstrapIps: List<InetAddress>)
}
