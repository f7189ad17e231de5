/*
 * Keeps temporary breakpoints in two indexes guarded by one lock: one by file path, and one per
 * client by the DAP id that client returned. Callers add an entry, then register an id as each
 * client answers. When a stop reports hit ids, the matching entries are consumed: they are removed
 * from both indexes and their files are returned.
 */
package com.android.altlang.dap.core.breakpoints

import com.android.altlang.dap.core.client.DapClient
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.debug.SourceBreakpoint

/**
 * Tracks temporary breakpoints by file path and by the DAP id each client assigned to them.
 */
class TransientBreakpointManager {
    /**
     * Entry is not a data class, so entries compare by reference, and two entries with equal
     * fields stay distinct.
     */
    class Entry(val file: VirtualFile, val source: SourceBreakpoint)

    private val transients = mutableMapOf<String, MutableList<Entry>>()
    private val transientByDapId = mutableMapOf<DapClient, MutableMap<Int, Entry>>()

    @Synchronized
    fun add(path: String, entry: Entry) {
        transients.getOrPut(path) { mutableListOf() }.add(entry)
    }

    @Synchronized
    fun get(path: String): List<Entry> = transients[path]?.toList() ?: emptyList()

    @Synchronized
    fun registerDapId(client: DapClient, entry: Entry, dapId: Int) {
        // Drops any earlier id for this entry, so each client holds the entry under one id only.
        val clientTransientByDap = transientByDapId.getOrPut(client) { mutableMapOf() }
        clientTransientByDap.entries.firstOrNull { it.value == entry }?.key?.let {
            clientTransientByDap.remove(it)
        }
        clientTransientByDap[dapId] = entry
    }

    @Synchronized
    fun isTracked(path: String, entry: Entry): Boolean =
        transients[path]?.contains(entry) == true

    @Synchronized
    fun consumeHitTransients(client: DapClient, hitBreakpointIds: List<Int>): List<VirtualFile> {
        val clientTransientByDap = transientByDapId[client] ?: return emptyList()
        val matched = hitBreakpointIds.mapNotNull { clientTransientByDap[it] }
        if (matched.isEmpty()) return emptyList()
        // The linked set keeps hit order and lists each file once; for example, ids 5 and 7 in the
        // same file give one result, and unknown ids are skipped.
        val files = linkedSetOf<VirtualFile>()
        matched.forEach { entry ->
            val path = entry.file.path
            transients[path]?.let { list ->
                list.remove(entry)
                if (list.isEmpty()) transients.remove(path)
            }
            // Removes the entry from every client's id map, not only the map of the client that
            // hit it.
            transientByDapId.values.forEach { transientMap ->
                val keyToDrop = transientMap.entries.firstOrNull { it.value == entry }?.key
                if (keyToDrop != null) {
                    transientMap.remove(keyToDrop)
                }
            }
            files += entry.file
        }
        return files.toList()
    }

    @Synchronized
    fun clear() {
        transients.clear()
        transientByDapId.clear()
    }
}
