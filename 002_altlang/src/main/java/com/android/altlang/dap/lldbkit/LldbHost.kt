package com.android.altlang.dap.lldbkit

import com.android.altlang.dap.adapterkit.image.NativeImageIdentity
import com.android.altlang.dap.adapterkit.image.NativeImages
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The lldb-kit reader's view of the machine it runs on.
 */
interface LldbHost {
    val isWindows: Boolean
    val isMacOs: Boolean

    /** The user's home directory, the anchor for a leading `~`. */
    val homeDirectory: Path

    /** The working directory, which is searched under `symbols.enable-external-lookup`. */
    val workingDirectory: Path

    fun isDirectory(path: Path): Boolean

    fun isRegularFile(path: Path): Boolean

    /** Whether two existing paths name the same file. */
    fun isSameFile(
        first: Path,
        second: Path,
    ): Boolean

    /** The identity of the native image at [path], or `null` when it is not one. */
    fun identity(path: Path): NativeImageIdentity?

    /** [text] as a path, with a leading `~` expanded by [expandHome]. */
    fun path(text: String): Path = Path.of(expandHome(text))

    /**
     * Expands a leading `~` to [homeDirectory]. Only a bare `~` or one followed by a separator is
     * expanded, so `~name` is passed through untouched.
     */
    fun expandHome(text: String): String =
        when {
            text == "~" -> homeDirectory.toString()
            // Both `/` and `\` count as separators on every host. `substring(1)` keeps the
            // separator, so `~/lib` with home `/home/u` becomes `/home/u/lib`.
            text.startsWith("~/") || text.startsWith("~\\") -> {
                homeDirectory.toString() + text.substring(1)
            }

            else -> {
                text
            }
        }

    /** The machine's own filesystem. */
    class Local : LldbHost {
        /**
         * A missing `os.name` becomes an empty string, so both flags end up false instead of
         * throwing. It is lowercased so that `Windows 11` and `Mac OS X` match the prefixes.
         */
        private val osName = System.getProperty("os.name").orEmpty().lowercase()

        override val isWindows: Boolean = osName.startsWith("windows")

        override val isMacOs: Boolean = osName.startsWith("mac")

        override val homeDirectory: Path = Path.of(System.getProperty("user.home"))

        /**
         * An empty path resolves against the process's current directory, which is read once when
         * the host is created.
         */
        override val workingDirectory: Path = Path.of("").toAbsolutePath()

        override fun isDirectory(path: Path): Boolean = Files.isDirectory(path)

        override fun isRegularFile(path: Path): Boolean = Files.isRegularFile(path)

        override fun isSameFile(
            first: Path,
            second: Path,
        ): Boolean =
            try {
                // Checking existence first makes two missing paths compare unequal, even when the
                // paths are identical. Any I/O failure also counts as not the same file.
                Files.exists(first) && Files.exists(second) && Files.isSameFile(first, second)
            } catch (_: IOException) {
                false
            }

        override fun identity(path: Path): NativeImageIdentity? = NativeImages.read(path)
    }
}
