/*
 * Runs a loopback HTTP proxy that Android WebView is pointed at through the androidx
 * ProxyController override, so WebView connections first try addresses from
 * AtrHttpDnsNative.lookup and then system DNS. start records the resolver JSON and, on the first
 * call, spawns a thread that binds the listener, builds the worker pool, starts the accept loop
 * and only then installs the override. Callbacks queued during startup are posted to the main
 * thread once the override is applied or startup fails. Each accepted socket is parsed, connected
 * to its target and relayed in both directions, with a shared activity counter deciding when an
 * idle tunnel ends.
 */
package uts.sdk.modules.atrHttpdns

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Dns

object AtrWebViewProxy {

	private const val TAG = "[HttpDNS]"

	/**
	 * readLine accepts at most 8192 bytes before the LF, the CR included, and throws on the next
	 * byte.
	 */
	private const val MAX_LINE_BYTES = 8192

	/**
	 * readHeaders charges each line its length plus 2 for CRLF, the empty terminating line
	 * included.
	 */
	private const val MAX_HEADER_BYTES = 64 * 1024

	private const val HEADER_TIMEOUT_MS = 10_000

	/**
	 * Worked budget: with 3 s reserved for system DNS, HTTPDNS addresses get 12 s. Four attempts
	 * timing out at 2.5 s each use 10 s, so a fifth gets 2000 ms and a sixth sees no time left.
	 */
	private const val PER_IP_CONNECT_TIMEOUT_MS = 2_500

	private const val TARGET_CONNECT_BUDGET_MS = 15_000L

	private const val SYSTEM_DNS_RESERVE_MS = 3_000L

	private const val TUNNEL_IDLE_TIMEOUT_MS = 120_000

	/**
	 * Only the first 8 addresses of each lookup result are tried.
	 */
	private const val MAX_ADDRESSES = 8

	/**
	 * STOPPED moves to STARTING in start, then to STARTED when the override is applied, or back to
	 * STOPPED when startup throws.
	 */
	private enum class State { STOPPED, STARTING, STARTED }

	private val mainHandler = Handler(Looper.getMainLooper())

	private val threadIds = AtomicInteger()

	private val stateLock = Any()

	/**
	 * Read and written only under stateLock, together with waitingCallbacks.
	 */
	private var state: State = State.STOPPED

	/**
	 * Set by installProxy after the listener is bound and reset to null when startup fails.
	 */
	@Volatile 

	private var serverSocket: ServerSocket? = null

	@Volatile 

	private var workers: ThreadPoolExecutor? = null

	/**
	 * Every start call overwrites this, even when already started, and connect reads it for each
	 * new connection, so later connections use the newest resolvers without reinstalling the
	 * proxy.
	 */
	@Volatile 

	private var resolverConfiguration = "[]"

	/**
	 * Holds callbacks of start calls made before the override is applied; they are drained into a
	 * snapshot under the lock and delivered outside it.
	 */
	private val waitingCallbacks = ArrayList<(Boolean, String) -> Unit>()

	/**
	 * Results always reach the callback through deliver, on the main thread; a device without
	 * proxy override support gets false immediately.
	 */
	@JvmStatic
	fun start(resolversJson: String, callback: (Boolean, String) -> Unit) {
		val supported = try {
			WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
		} catch (_: Exception) {
			false
		}

		if (!supported) {
			Log.w(TAG, "webview proxy unsupported; system network fallback")
			deliver(callback, false, "此设备的 Android System WebView 不支持代理覆盖")
			return
		}

		var shouldInstall = false

		var alreadyStarted = false

		// Deciding under the lock lets only one caller move STOPPED to STARTING, so a single
		// install thread runs while concurrent callers just queue.
		synchronized(stateLock) {
			resolverConfiguration = resolversJson
			when (state) {
				State.STARTED -> alreadyStarted = true
				State.STARTING -> waitingCallbacks.add(callback)
				State.STOPPED -> {
					state = State.STARTING
					waitingCallbacks.add(callback)
					shouldInstall = true
				}
			}
		}

		if (alreadyStarted) {
			deliver(callback, true, "WebView HTTPDNS 代理已启用")
			return
		}

		if (shouldInstall) {
			newThread("atr-httpdns-proxy-start") { installProxy() }.start()
		}
	}

	private fun installProxy() {
		var listener: ServerSocket? = null
		var pool: ThreadPoolExecutor? = null

		try {
			listener = ServerSocket(0, 64, InetAddress.getByName("127.0.0.1"))
			// With a bounded queue, threads beyond the 16 core ones start only once 96 tasks wait;
			// with 32 busy and 96 queued, AbortPolicy throws RejectedExecutionException. A tunnel
			// holds its worker for its whole lifetime.
			pool = ThreadPoolExecutor(
				16,
				32,
				30L,
				TimeUnit.SECONDS,
				ArrayBlockingQueue(96),
				ThreadFactory { runnable ->
					newThread("atr-httpdns-proxy-worker") { runnable.run() }
				},
				ThreadPoolExecutor.AbortPolicy()
			)

			val boundListener = listener
			val boundWorkers = pool
			serverSocket = boundListener
			workers = boundWorkers
			// The accept loop runs before the override is installed, so the port already serves
			// when WebView starts using it.
			newThread("atr-httpdns-proxy-accept") {
				acceptConnections(boundListener, boundWorkers)
			}.start()

			// Every WebView request goes to the local port; addDirect adds a direct rule after the
			// proxy rule.
			val proxyConfig = ProxyConfig.Builder()
				.addProxyRule("http://127.0.0.1:" + boundListener.localPort)
				.addDirect()
				.build()

			// The listener runs on the main thread through mainHandler, and state becomes STARTED
			// only here.
			ProxyController.getInstance().setProxyOverride(proxyConfig, { runnable ->
				mainHandler.post(runnable)
			}) {
				Log.i(TAG, "webview proxy applied port=" + boundListener.localPort)
				val callbacks = synchronized(stateLock) {
					state = State.STARTED
					val snapshot = ArrayList(waitingCallbacks)
					waitingCallbacks.clear()
					snapshot
				}
				callbacks.forEach { item -> deliver(item, true, "WebView HTTPDNS 代理已启用") }
			}
		} catch (throwable: Exception) {
			// Closing the listener also makes a running accept loop exit; state returns to STOPPED
			// so a later start retries from scratch.
			Log.w(TAG, "Proxy startup failed: " + throwable.javaClass.simpleName)
			try {
				listener?.close()
			} catch (_: IOException) {
				// Closing failed startup resources is best-effort.
			}
			pool?.shutdownNow()
			serverSocket = null
			workers = null
			val callbacks = synchronized(stateLock) {
				state = State.STOPPED
				val snapshot = ArrayList(waitingCallbacks)
				waitingCallbacks.clear()
				snapshot
			}
			callbacks.forEach { item -> deliver(item, false, "WebView HTTPDNS 代理启动失败") }
		}
	}

	/**
	 * The loop ends when accept throws, which includes the listener being closed.
	 */
	private fun acceptConnections(
		listener: ServerSocket,
		executor: ThreadPoolExecutor
	) {
		while (!listener.isClosed) {
			val client: Socket
			try {
				client = listener.accept()
			} catch (_: IOException) {
				return
			}
			try {
				executor.execute { handleClient(client) }
			} catch (_: RejectedExecutionException) {
				Log.w(TAG, "webview proxy worker queue full")
				closeQuietly(client)
			}
		}
	}

	private fun handleClient(client: Socket) {
		var origin: Socket? = null
		try {
			client.soTimeout = HEADER_TIMEOUT_MS
			val input = client.getInputStream()
			val output = client.getOutputStream()
			val requestLine = readLine(input) ?: return
			val parts = requestLine.split(' ', limit = 3)

			if (parts.size != 3 || !parts[2].startsWith("HTTP/1.")) {
				sendError(output, 400, "Bad Request")
				return
			}

			val headers = readHeaders(input)

			// For CONNECT, the headers are read and discarded; after the 200 reply the socket is
			// relayed as raw bytes.
			if (parts[0].equals("CONNECT", ignoreCase = true)) {
				val target = parseConnectTarget(parts[1])
				origin = connect(target.first, target.second)
				// The 10 s header timeout is raised to the 120 s idle limit once headers are read.
				// A tunnel then closes once neither direction has carried bytes for two minutes.
				client.soTimeout = TUNNEL_IDLE_TIMEOUT_MS
				origin.soTimeout = TUNNEL_IDLE_TIMEOUT_MS

				Log.i(TAG, "webview CONNECT connected host=" + target.first + " port=" + target.second)
				output.write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray(StandardCharsets.US_ASCII))
				output.flush()
			} else {
				val target = parseHttpTarget(parts[1])
				origin = connect(target.host, target.port)
				client.soTimeout = TUNNEL_IDLE_TIMEOUT_MS
				origin.soTimeout = TUNNEL_IDLE_TIMEOUT_MS

				Log.i(TAG, "webview HTTP connected host=" + target.host + " port=" + target.port)
				val originOutput = origin.getOutputStream()
				originOutput.write(
					(parts[0] + " " + target.path + " " + parts[2] + "\r\n")
						.toByteArray(StandardCharsets.US_ASCII)
				)

				var hasHost = false
				// An upgrade needs both an Upgrade header and an upgrade token in Connection.
				// Otherwise Connection: close is sent, because the relay forwards bytes and does
				// not track response boundaries.
				val upgrade = headers.any { header ->
					header.startsWith("Upgrade:", ignoreCase = true)
				} && headers.any { header ->
					header.startsWith("Connection:", ignoreCase = true) &&
						header.substringAfter(':')
							.split(',')
							.any { token -> token.trim().equals("upgrade", ignoreCase = true) }
				}

				for (header in headers) {
					val name = header.substringBefore(':').trim()
					if (name.equals("Host", ignoreCase = true)) {
						hasHost = true
					}
					// These headers are dropped; the single Connection header written at the end
					// replaces them.
					if (
						!name.equals("Connection", ignoreCase = true) &&
						!name.equals("Proxy-Connection", ignoreCase = true) &&
						!name.equals("Proxy-Authorization", ignoreCase = true)
					) {
						originOutput.write((header + "\r\n").toByteArray(StandardCharsets.ISO_8859_1))
					}
				}
				if (!hasHost) {
					originOutput.write(("Host: " + target.authority + "\r\n").toByteArray(StandardCharsets.US_ASCII))
				}
				originOutput.write(
					(
						if (upgrade) {
							"Connection: Upgrade\r\n\r\n"
						} else {
							"Connection: close\r\n\r\n"
						}
					).toByteArray(StandardCharsets.US_ASCII)
				)
				originOutput.flush()
			}

			// origin is set on both branches above; this only narrows the type.
			val connectedOrigin = origin ?: throw IOException("Origin connection unavailable")
			val activity = AtomicInteger()
			// This thread is outside the pool. When the client stops sending, it half-closes the
			// origin so the origin sees the end of the request while its response keeps flowing.
			newThread("atr-httpdns-proxy-upload") {
				try {
					copy(input, connectedOrigin.getOutputStream(), activity)
				} catch (_: IOException) {
					// One tunnel direction closing is a normal connection lifecycle event.
				}
				try {
					connectedOrigin.shutdownOutput()
				} catch (_: IOException) {
					// The opposite tunnel direction may already be closed.
				}
			}.start()

			try {
				// When this direction ends, the finally block closes both sockets, which also
				// unblocks the upload thread.
				copy(connectedOrigin.getInputStream(), output, activity)
			} catch (_: IOException) {
				// The opposite tunnel direction closing is a normal connection lifecycle event.
			}
		} catch (throwable: Exception) {
			Log.w(TAG, "Proxy request failed: " + throwable.javaClass.simpleName)
		} finally {
			closeQuietly(origin)
			closeQuietly(client)
		}
	}

	/**
	 * Example: "example.com:443" becomes host example.com, port 443. "[::1]:443" loses its
	 * brackets, and a missing port yields -1 and is rejected.
	 */
	@Throws(IOException::class)
	private fun parseConnectTarget(target: String): Pair<String, Int> {
		val uri = URI("http://" + target)
		if (!uri.rawPath.isNullOrEmpty() || uri.rawQuery != null || uri.rawFragment != null || uri.userInfo != null) {
			throw IOException("Invalid CONNECT target")
		}
		val host = uri.host?.removePrefix("[")?.removeSuffix("]") ?: throw IOException("Missing host")
		val port = uri.port
		if (port !in 1..65535) {
			throw IOException("Invalid port")
		}
		return host to port
	}

	/**
	 * Only http and ws absolute URIs pass. A missing port defaults to 80, and an empty path
	 * becomes "/".
	 */
	@Throws(IOException::class)
	private fun parseHttpTarget(target: String): HttpTarget {
		val uri = URI(target)
		if ((uri.scheme?.lowercase(Locale.ROOT) != "http" && uri.scheme?.lowercase(Locale.ROOT) != "ws") || uri.userInfo != null || uri.rawFragment != null) {
			throw IOException("Unsupported proxy request")
		}
		val host = uri.host?.removePrefix("[")?.removeSuffix("]") ?: throw IOException("Missing host")
		val port = if (uri.port == -1) 80 else uri.port
		if (port !in 1..65535) {
			throw IOException("Invalid port")
		}
		val path = uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
		val query = uri.rawQuery?.let { "?$it" } ?: ""
		// authority keeps the raw host and port, for example "h:8080", for a Host header added
		// when the request has none.
		return HttpTarget(host, port, path + query, uri.rawAuthority ?: host)
	}

	@Throws(IOException::class)
	private fun connect(host: String, port: Int): Socket {
		val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TARGET_CONNECT_BUDGET_MS)
		var lastError: IOException? = null
		// Addresses already tried through HTTPDNS are skipped in the system DNS pass, each one
		// attempted once per connect call.
		val attemptedAddresses = HashSet<String>()

		fun connectTo(addresses: List<InetAddress>, reserveMs: Long): Socket? {
			for (address in addresses.take(MAX_ADDRESSES)) {
				val key = address.hostAddress ?: continue
				if (!attemptedAddresses.add(key)) {
					continue
				}
				val reserveNanos = TimeUnit.MILLISECONDS.toNanos(reserveMs)
				val remainingNanos = deadlineNanos - System.nanoTime() - reserveNanos
				if (remainingNanos <= 0) {
					return null
				}
				val remainingMs = TimeUnit.NANOSECONDS.toMillis(remainingNanos)
				val timeout = minOf(PER_IP_CONNECT_TIMEOUT_MS.toLong(), maxOf(1L, remainingMs)).toInt()
				val socket = Socket()
				try {
					socket.connect(InetSocketAddress(address, port), timeout)
					return socket
				} catch (error: IOException) {
					lastError = error
					closeQuietly(socket)
				}
			}
			return null
		}

		try {
			// The HTTPDNS pass keeps the reserve, so the system DNS pass always starts with at
			// least part of the budget.
			connectTo(AtrHttpDnsNative.lookup(host, resolverConfiguration), SYSTEM_DNS_RESERVE_MS)?.let { return it }
		} catch (error: IOException) {
			lastError = error
		}

		Log.i(TAG, "webview TCP retry with system DNS host=" + host + " port=" + port)
		try {
			// A reserve of 0 lets this pass use all the remaining budget.
			connectTo(Dns.SYSTEM.lookup(host), 0L)?.let { return it }
		} catch (error: IOException) {
			lastError = error
		}
		Log.w(TAG, "HTTPDNS and system DNS connections failed")

		// The most recent connect or lookup error is rethrown, so the log names its type.
		throw lastError ?: IOException("No reachable address")
	}

	@Throws(IOException::class)
	private fun readHeaders(input: InputStream): List<String> {
		val headers = ArrayList<String>()
		var total = 0
		while (true) {
			val line = readLine(input) ?: throw IOException("Truncated headers")
			total += line.length + 2
			if (total > MAX_HEADER_BYTES) {
				throw IOException("Headers too large")
			}
			if (line.isEmpty()) {
				return headers
			}
			// Lines without a colon and continuation lines starting with a space or tab are
			// rejected.
			if (!line.contains(':') || line[0] == ' ' || line[0] == '\t') {
				throw IOException("Invalid header")
			}
			headers.add(line)
		}
	}

	@Throws(IOException::class)
	private fun readLine(input: InputStream): String? {
		val value = ByteArrayOutputStream()
		while (value.size() <= MAX_LINE_BYTES) {
			val next = input.read()
			if (next == -1) {
				// End of stream before any byte returns null, which handleClient treats as a
				// silent close.
				if (value.size() == 0) {
					return null
				}
				throw IOException("Truncated line")
			}
			if (next == '\n'.code) {
				val bytes = value.toByteArray()
				// A bare LF without a preceding CR is rejected.
				if (bytes.isEmpty() || bytes.last().toInt() != '\r'.code) {
					throw IOException("Invalid line ending")
				}
				// The CR is dropped. ISO-8859-1 maps each byte to one char, so header bytes are
				// written back unchanged when forwarded.
				return String(bytes, 0, bytes.size - 1, StandardCharsets.ISO_8859_1)
			}
			value.write(next)
		}
		throw IOException("Line too long")
	}

	@Throws(IOException::class)
	private fun copy(input: InputStream, output: OutputStream, activity: AtomicInteger) {
		val buffer = ByteArray(16 * 1024)
		while (true) {
			// If this read times out after 120 s but the other direction has bumped the counter
			// meanwhile, the wait restarts. Only a timeout with both directions idle ends the
			// tunnel.
			val seen = activity.get()
			val count = try {
				input.read(buffer)
			} catch (timeout: SocketTimeoutException) {
				// A quiet direction keeps waiting while the other one carried bytes meanwhile.
				if (activity.get() != seen) {
					continue
				}
				throw timeout
			}
			if (count == -1) {
				return
			}
			activity.incrementAndGet()
			output.write(buffer, 0, count)
		}
	}

	private fun sendError(output: OutputStream, status: Int, reason: String) {
		try {
			output.write(
				("HTTP/1.1 " + status + " " + reason + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
					.toByteArray(StandardCharsets.US_ASCII)
			)
		} catch (_: IOException) {
			// Best effort after the client has already disconnected.
		}
	}

	private fun closeQuietly(socket: Socket?) {
		try {
			socket?.close()
		} catch (_: IOException) {
			// Closing cleanup must not replace the original connection failure.
		}
	}

	/**
	 * Daemon threads do not keep the process alive, and the counter gives each name a unique
	 * suffix such as "-3".
	 */
	private fun newThread(name: String, action: () -> Unit): Thread {
		return Thread(Runnable { action() }, name + "-" + threadIds.incrementAndGet()).apply {
			isDaemon = true
		}
	}

	private fun deliver(callback: (Boolean, String) -> Unit, ok: Boolean, message: String) {
		mainHandler.post { callback(ok, message) }
	}

	/**
	 * path holds the path with its query, and authority holds the value used for a missing Host
	 * header.
	 */
	private data class HttpTarget(
		val host: String,
		val port: Int,
		val path: String,
		val authority: String
	)
}
