/*
 * Keeps a two-way mapping, per client, between adapter breakpoint ids and IDE line breakpoints. A
 * breakpoint reported by id can be looked up, and a removed IDE breakpoint can drop its id. Both
 * maps are keyed first by client and are changed together. Every method is synchronized on the
 * instance.
 */
package com.android.altlang.dap.core.breakpoints

import com.android.altlang.dap.core.client.DapClient
import com.intellij.xdebugger.breakpoints.XLineBreakpoint

/**
 * Можно корелировать id брейкпоинтов между клиентом и адаптером
 */

class BreakpointIdRegistry {
    /**
     * Maps each id to its breakpoint for one client, and mirrors bpToDapId so every pair is
     * present in both maps.
     */
    private val byDapId: MutableMap<DapClient, MutableMap<Int, XLineBreakpoint<*>>> = mutableMapOf()
    private val bpToDapId:   MutableMap<DapClient, MutableMap<XLineBreakpoint<*>, Int>> = mutableMapOf()

    @Synchronized
    fun put(client: DapClient, dapId: Int, breakpoint: XLineBreakpoint<*>) {
        // The breakpoint's old dapId and the dapId's old breakpoint are dropped, so both maps stay in step.
        bpToDapId.getOrPut(client) { mutableMapOf() }.put(breakpoint, dapId)?.let { byDapId[client]?.remove(it) }
        // Example: after put(c, 5, A), calling put(c, 5, B) returns A here, which removes A from
        // bpToDapId, so A no longer maps to 5.
        byDapId.getOrPut(client) { mutableMapOf() }.put(dapId, breakpoint)?.let { bpToDapId[client]?.remove(it) }
    }

    @Synchronized
    fun findByDapId(client: DapClient, dapId: Int): XLineBreakpoint<*>? = byDapId[client]?.get(dapId)

    @Synchronized
    fun remove(breakpoint: XLineBreakpoint<*>) {
        // Iterates over a snapshot of the clients; a client that never had this breakpoint returns
        // early in remove(client, breakpoint).
        for (client in bpToDapId.keys.toList()) {
            remove(client, breakpoint)
        }
    }

    @Synchronized
    fun remove(client: DapClient, breakpoint: XLineBreakpoint<*>) {
        // If this client has no id for the breakpoint, byDapId cannot hold it either, so there is
        // nothing more to remove.
        val dapId = bpToDapId[client]?.remove(breakpoint) ?: return
        byDapId[client]?.remove(dapId)
    }

    @Synchronized
    fun clear() {
        byDapId.clear()
        bpToDapId.clear()
    }
}
