package com.android.altlang.dap.adapterkit.image

import java.nio.file.Path
import java.util.Locale
import kotlin.text.Regex

/**
 * The GNU `.build-id` layout under a debugging-file directory:
 *
 * ```
 * <debugDirectory>/.build-id/<first 2 hex of build-id>/<rest of build-id>.debug
 * ```
 */
object GnuBuildIdLayout {
    /** The `.build-id` directory name under a debug directory. */
    const val DIRECTORY = ".build-id"

    /** The file-name suffix for a debug file under the layout. */
    const val SUFFIX = ".debug"

    /**
     * The debug-file path for [buildId] under [debugDirectory], or null if [buildId] is not a hex
     * string of at least three characters (so it has a non-empty two-character shard directory and a
     * non-empty remainder). [buildId] is lowercased to its canonical form.
     */
    fun path(debugDirectory: Path, buildId: String): Path? {
        // Three or more hex characters are needed so both the shard and the remainder are
        // non-empty; for example, "ABCDEF" maps to .build-id/ab/cdef.debug.
        if (buildId.length <= 2 || !HEX_PATTERN.matches(buildId)) return null
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        val id = buildId.lowercase(Locale.ROOT)
        return debugDirectory
            .resolve(DIRECTORY)
            .resolve(id.substring(0, 2))
            .resolve(id.substring(2) + SUFFIX)
    }

    private val HEX_PATTERN = Regex("^[0-9a-fA-F]+$")
}
