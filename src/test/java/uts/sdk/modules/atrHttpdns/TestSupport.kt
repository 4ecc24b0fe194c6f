package uts.sdk.modules.atrHttpdns

import android.os.Looper
import io.dcloud.uts.UTSCallback
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** A script-layer callback that keeps the arguments the module hands it. */
class RecordingCallback : UTSCallback() {
    /**
     * Only the latest call is kept; the atomic makes it visible to await on another thread.
     */
    private val received = AtomicReference<List<Any?>>()

    override fun invoke(vararg args: Any?): Any? {
        received.set(args.toList())
        return null
    }

    /** Idles the main looper, where the module delivers its results, until they arrive. */
    fun await(): List<Any?> {
        // Work posted to Robolectric's main looper runs only while the looper is idled, so it is
        // idled every 10 ms for up to 40 s.
        val deadline = System.currentTimeMillis() + 40_000
        while (received.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return received.get() ?: throw AssertionError("no callback within 40 s")
    }
}

/**
 * Builds {"name","url","bootstrapIps":[…]}, one entry of the array resolversJson makes.
 */
fun resolver(name: String, url: String, vararg bootstrapIps: String): JSONObject =
    JSONObject().put("name", name).put("url", url).put("bootstrapIps", JSONArray(bootstrapIps.toList()))

fun resolversJson(vararg resolvers: JSONObject): String = JSONArray(resolvers.toList()).toString()
