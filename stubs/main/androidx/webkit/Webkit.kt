// Stand-in for the device's WebView proxy override (androidx.webkit), which no reachable registry
// serves. A current WebView supports the override; the controller keeps the config it was given,
// so that whoever plays the WebView can read the proxy address.
package androidx.webkit

import java.util.concurrent.Executor

object WebViewFeature {
    const val PROXY_OVERRIDE = "PROXY_OVERRIDE"

    @JvmStatic
    fun isFeatureSupported(feature: String): Boolean = feature == PROXY_OVERRIDE
}

class ProxyConfig private constructor(val proxyRules: List<String>) {
    class Builder {
        private val rules = mutableListOf<String>()

        fun addProxyRule(proxyUrl: String): Builder = apply { rules.add(proxyUrl) }

        fun addDirect(): Builder = apply { rules.add("direct://") }

        fun build(): ProxyConfig = ProxyConfig(rules.toList())
    }
}

class ProxyController private constructor() {
    /**
     * Unlike androidx.webkit's ProxyController, which offers no getter, this one keeps the applied
     * config readable.
     */
    @Volatile
    var proxyOverride: ProxyConfig? = null
        private set

    fun setProxyOverride(proxyConfig: ProxyConfig, executor: Executor, listener: Runnable) {
        proxyOverride = proxyConfig
        executor.execute(listener)
    }

    companion object {
        private val instance = ProxyController()

        @JvmStatic
        fun getInstance(): ProxyController = instance
    }
}
