/*
 * Forwards two native operations, a text fetch and a WebView proxy start, to script callers, each
 * given resolvers as a JSON string. The ByJs functions adapt a UTSCallback into a typed lambda,
 * which the plain functions hand to the native layer.
 */
package uts.sdk.modules.atrHttpdns

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSNumber

fun fetchText(
	url: String,
	resolversJson: String,
	callback: (success: Boolean, statusCode: Number, body: String, error: String) -> Unit
) {
	// Only the status code is converted, to a UTSNumber; success, body and error pass through
	// unchanged.
	AtrHttpDnsNative.fetchText(url, resolversJson) { success, statusCode, body, error ->
		callback(success, UTSNumber.from(statusCode), body, error)
	}
}

fun startWebViewProxy(
	resolversJson: String,
	callback: (enabled: Boolean, reason: String) -> Unit
) {
	AtrWebViewProxy.start(resolversJson) { enabled, reason ->
		callback(enabled, reason)
	}
}

// The JS-facing wrapper is created once and cached on the callback.
fun fetchTextByJs(url: String, resolversJson: String, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = { success: Boolean, statusCode: Number, body: String, error: String ->
			callback.invoke(success, statusCode, body, error)
		}
	}
	// The unchecked cast relies on fnJS holding the four-argument lambda stored above.
	@Suppress("UNCHECKED_CAST")
	fetchText(
		url,
		resolversJson,
		callback.fnJS as (success: Boolean, statusCode: Number, body: String, error: String) -> Unit
	)
}

// The JS-facing wrapper is created once and cached on the callback.
fun startWebViewProxyByJs(resolversJson: String, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = { enabled: Boolean, reason: String ->
			callback.invoke(enabled, reason)
		}
	}
	// The same reliance holds here, on the two-argument lambda stored above.
	@Suppress("UNCHECKED_CAST")
	startWebViewProxy(
		resolversJson,
		callback.fnJS as (enabled: Boolean, reason: String) -> Unit
	)
}
