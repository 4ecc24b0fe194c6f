// Stand-in for the script layer's run-time (io.dcloud.uts), which the host app that loads this
// module provides. Only the members this module calls are here.
package io.dcloud.uts

abstract class UTSCallback {
    // Holds whatever the module caches on the callback.
    var fnJS: Any? = null

    // The host's bridge hands the arguments to the script; what that does is the host's to say.
    abstract fun invoke(vararg args: Any?): Any?
}

object UTSNumber {
    @JvmStatic
    fun from(value: Int): Number = value
}
