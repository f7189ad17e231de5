package com.android.altlang.dap.core.symbols

import com.android.altlang.dap.core.adapter.DapExecutionPlatform

/**
 * One module image whose debug info is to be resolved: a file path, or an entry inside a
 * container artifact (`bundle.apk!/lib/...`), together with its build-id.
 */
data class DapImageRef(
    val path: String,
    val buildId: String?,
    /** The ELF's `.gnu_debuglink` basename, when it declares one. */
    val debugLink: String? = null,
    /** Where the image lives (see [DapExecutionPlatform]); defaults to the local host. */
    val platform: DapExecutionPlatform = DapExecutionPlatform.localHost(),
) {
    /** The containing artifact when [path] is an entry inside one (`bundle.apk!/lib/...`). */
    val containerPath: String?
        get() {
            // With "" as the missing-delimiter value, a path without '!' yields "", e.g.
            // "bundle.apk!/lib/a.so" gives "bundle.apk".
            val container = path.substringBefore('!', "")
            // Both a plain path and a path starting with '!' leave an empty prefix, reported as no
            // container.
            return container.ifEmpty { null }
        }

    /** Basename of the image, after any container entry separator and directory separators. */
    val fileName: String
        get() = path.substringAfterLast('!').substringAfterLast('/').substringAfterLast('\\')
}
