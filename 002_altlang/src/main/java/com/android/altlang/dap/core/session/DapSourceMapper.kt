package com.android.altlang.dap.core.session

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import org.eclipse.lsp4j.debug.Source

/**
 * Maps source positions between the IDE and the adapter. The IDE counts lines and columns from 0,
 * the wire from 1 (`linesStartAt1` and `columnsStartAt1` are announced in `initialize`). Paths go
 * through [pathRemap]; sources the adapter only has in memory (`sourceReference`) become read-only
 * files of [sourceReferences].
 */
class DapSourceMapper internal constructor(
    private val pathRemap: DapPathRemap,
    private val sourceReferences: DapSourceReferenceCache? = null,
) {
    fun toDapLine(ideLine: Int): Int = ideLine + 1

    fun toDapColumn(ideColumn: Int): Int = ideColumn + 1

    /** A missing or non-positive wire line maps to the first line. */
    fun fromDapLine(dapLine: Int?): Int = ((dapLine ?: 1) - 1).coerceAtLeast(0)

    fun fromDapColumn(dapColumn: Int?): Int = ((dapColumn ?: 1) - 1).coerceAtLeast(0)

    /** The adapter's view of [file]: its remapped path, or the `sourceReference` it came from. */
    fun toDapSource(file: VirtualFile): Source = Source().apply {
        name = file.name
        val reference = file.getUserData(DAP_SOURCE_REFERENCE_KEY)
        if (reference != null) sourceReference = reference else path = pathRemap.toAdapter(file.path)
    }

    /**
     * The file of an adapter [source], or null when it has none here. A `sourceReference` file
     * that is not loaded yet is null now and fetched for a later call.
     */
    fun resolve(source: Source?): VirtualFile? {
        source ?: return null
        val reference = source.sourceReference ?: 0
        if (reference > 0) return sourceReferences?.getOrTriggerLoad(reference, source.path, source.name)
        return source.path?.let { LocalFileSystem.getInstance().findFileByPath(pathRemap.toLocal(it)) }
    }

    /** Like [resolve], but waits for a `sourceReference` file to load. */
    suspend fun awaitResolve(source: Source?): VirtualFile? {
        val reference = source?.sourceReference ?: 0
        if (reference > 0) return sourceReferences?.awaitLoaded(reference, source?.path, source?.name)
        return resolve(source)
    }

    suspend fun toSourcePosition(source: Source?, dapLine: Int?, dapColumn: Int? = null): XSourcePosition? {
        val file = awaitResolve(source) ?: return null
        return XDebuggerUtil.getInstance().createPosition(file, fromDapLine(dapLine), fromDapColumn(dapColumn))
    }
}
