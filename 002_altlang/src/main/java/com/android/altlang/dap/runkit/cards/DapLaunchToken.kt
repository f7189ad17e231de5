package com.android.altlang.dap.runkit.cards

/**
 * One launch parameter ("token"): a name, a description, and a [resolver] that
 * produces its current value. The value is computed anew on every [resolve] call.
 */
class DapLaunchToken(val name: String, val description: String, private val resolver: () -> Any?) {
    /**
     * No caching: each call runs the resolver again, so two calls can return different values.
     */
    fun resolve(): Any? = resolver()
}
