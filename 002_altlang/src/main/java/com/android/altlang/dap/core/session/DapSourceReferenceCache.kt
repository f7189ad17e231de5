package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapErrors
import com.intellij.lang.Language
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.PathUtil
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.debug.SourceArguments

/** Opaque per-file token under which we store the originating `sourceReference` for later resolution. */
val DAP_SOURCE_REFERENCE_KEY: Key<Int> = Key.create("DapSourceReferenceKey")

/**
 * Caches `LightVirtualFile`s for `sourceReference` stack frames so repeated hits on the same frame
 * reuse the same buffer.
 *
 * Cached entries are never invalidated for the lifetime of the adapter. Content changes to an
 * existing reference are silently ignored — if a debugger adapter hot-swaps source contents, the
 * user will see stale content until the adapter is reattached.
 */
internal class DapSourceReferenceCache(
    private val clientProvider: () -> DapClient,
    private val sessionScope: DapSessionScope,
) {
    private val log = Logger.getInstance(DapSourceReferenceCache::class.java)
    // Filled only by successful fetches. A failed fetch stores nothing, so a later request for the
    // same reference tries again.
    internal val files = ConcurrentHashMap<Int, LightVirtualFile>()

    // One in-flight fetch per reference. Concurrent requests for the same reference (most commonly:
    // two subframes of a recursive function with the same source.sourceReference) share the Deferred
    // instead of each firing their own source request. Removed once the fetch finishes.
    private val fetches = ConcurrentHashMap<Int, Deferred<LightVirtualFile?>>()

    /**
     * Non-blocking. Returns a synchronously-cached [LightVirtualFile] if available; otherwise
     * fires a fetch and returns null. Callers needing a guaranteed load should use [ensureLoaded]
     * or [awaitLoaded] instead.
     */
    fun getOrTriggerLoad(
        reference: Int,
        hintPath: String?,
        hintName: String?,
    ): VirtualFile? {
        files[reference]?.let {
            return it
        }
        // Returns null even if the fetch finishes quickly. The caller has to ask again to pick up
        // the cached file.
        ensureLoaded(reference, hintPath, hintName)
        return null
    }

    /**
     * Fire-and-forget: schedules a fetch for [reference] if one isn't already cached. The result
     * lands in [files] when the fetch completes. Safe to call from EDT — returns immediately.
     */
    fun ensureLoaded(reference: Int, hintPath: String?, hintName: String?) {
        // Two callers can both pass this check. That is harmless because getOrFetchAsync still
        // shares one fetch per reference.
        if (files.containsKey(reference)) return
        sessionScope.scope.launch { awaitLoaded(reference, hintPath, hintName) }
    }

    /**
     * Suspends until the file for [reference] is loaded; returns null if the fetch failed.
     */
    suspend fun awaitLoaded(
        reference: Int,
        hintPath: String?,
        hintName: String?,
    ): VirtualFile? {
        // The fast path skips the fetches map entirely once the file is cached.
        files[reference]?.let { return it }
        return getOrFetchAsync(reference, hintPath, hintName).await()
    }

    private fun getOrFetchAsync(
        reference: Int,
        hintPath: String?,
        hintName: String?,
    ): Deferred<LightVirtualFile?> {
        // computeIfAbsent is atomic per key, so at most one Deferred exists per reference at a
        // time. Running it in the session scope keeps it independent of any single caller's
        // cancellation.
        return fetches.computeIfAbsent(reference) {
            sessionScope.scope.async {
                // Re-check values after winning the race; a prior fetch may have already completed
                // and populated files before this caller's coroutine gets to run.
                files[reference]?.let { return@async it }
                try {
                    // A null result is not stored, so a failed fetch can be retried.
                    fetch(reference, hintPath, hintName)?.also { files[reference] = it }
                } finally {
                    // Runs on success, failure and cancellation alike, so a finished or abandoned
                    // fetch never blocks a fresh one.
                    fetches.remove(reference)
                }
            }
        }
    }

    private suspend fun fetch(
        reference: Int,
        hintPath: String?,
        hintName: String?,
    ): LightVirtualFile? =
        try {
            // clientProvider is called for each fetch, so the request always goes to whatever
            // client it currently returns.
            val response = clientProvider().source(SourceArguments().apply { sourceReference = reference })
            // A response with no content still yields an empty file instead of a failure.
            val content = response.content ?: ""
            // LightVirtualFile name drives syntax highlighting via FileType detection and appears
            // in the editor tab. hintName/hintPath may be null for some adapters; fall back to a
            // synthesized name.
            val name =
                hintName?.takeIf { it.isNotEmpty() }
                    ?: hintPath?.let { PathUtil.getFileName(it) }?.takeIf { it.isNotEmpty() }
                    ?: "dap-source-$reference"
            // Prefer the adapter-reported mimeType so syntax highlighting survives a synthesized
            // name that lacks a file extension. Fall back to the filename-based lookup for
            // adapters that omit mimeType.
            val fileType =
                response.mimeType
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { mime -> Language.findInstancesByMimeType(mime).firstOrNull()?.associatedFileType }
                    ?: FileTypeRegistry.getInstance().getFileTypeByFileName(name)
            // Name examples: hintName "Foo.kt" gives "Foo.kt". No hintName with hintPath
            // "/a/b/main.cpp" gives "main.cpp". Neither hint for reference 7 gives "dap-source-7".
            LightVirtualFile(name, fileType, content)
                .also {
                    // Content comes from the adapter, so edits made in the editor could never be
                    // sent back.
                    it.isWritable = false
                    // Tags the file so its originating sourceReference can be recovered from the
                    // VirtualFile later.
                    it.putUserData(DAP_SOURCE_REFERENCE_KEY, reference)
                }
        } catch (ce: CancellationException) {
            // Rethrown before the generic catch below, so that cancellation propagates and is
            // never logged as a load failure.
            throw ce
        } catch (e: Exception) {
            // If the scope is still active and the connection is up, this is a real error worth
            // surfacing at WARN. Otherwise the session is tearing down or the connection dropped
            // mid-fetch, so it's debug output, not an alert.
            if (sessionScope.scope.isActive && !DapErrors.isDisconnection(e)) {
                log.warn(
                    "Failed to load DAP source for reference $reference (hintName: $hintName, hintPath: $hintPath)",
                    e,
                )
            } else {
                log.debug("Source fetch for reference $reference abandoned during teardown: ${e.message}")
            }
            // Null tells awaitLoaded that the fetch failed.
            null
        }
}
