package com.android.altlang.dap.lldbkit

import com.android.altlang.dap.adapterkit.image.GnuBuildIdLayout
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.isLocal
import com.android.altlang.dap.core.symbols.DapImageRef
import com.android.altlang.dap.core.symbols.DapSymbolResolution
import com.android.altlang.dap.core.symbols.DapSymbolResolver
import com.android.altlang.dap.core.symbols.DapSymbolStep
import java.nio.file.Path
import java.util.Locale

/**
 * Resolves an image's object file and symbol file the way lldb would under the given [LldbSettings],
 * recording every probe as a [DapSymbolStep].
 */
class LldbSymbolLocator(
    private val settings: LldbSettings,
    private val host: LldbHost = LldbHost.Local(),
) : DapSymbolResolver {
    override fun resolve(image: DapImageRef): DapSymbolResolution {
        // Every search appends to this one list, so its order is the order of the probes.
        val probed = mutableListOf<DapSymbolStep>()

        // Commands lldb runs on its own cannot be followed here, so they are only reported.
        for (command in settings.opaqueCommands) {
            probed +=
                DapSymbolStep.External(
                    source = "command",
                    description = "`$command` runs commands the preview cannot follow",
                )
        }

        val objectFile = locateObjectFile(image, probed)

        val objectIdentity = objectFile?.let { host.identity(it) }
        // An image reported without a build id is matched by the one its object file carries.
        val known = if (image.buildId != null) image else image.copy(buildId = objectIdentity?.buildIds?.firstOrNull())
        // When no object file is found, a module directory is still derived: the module cache
        // entry's directory for a remote image, or the image path's directory for a local one.
        val containingDirectory = objectFile?.parent ?: fallbackModuleDirectory(image)

        // A debug link reported with the image wins over the one read from the object file.
        val debugLink = image.debugLink ?: objectIdentity?.debugLink

        // Files from `target symbols add` are tried before any search. The first one that matches
        // the build id is taken.
        val symbolFile =
            explicitSymbolFile(known, probed)
                ?: locateSymbolFile(
                    known,
                    objectFile = objectFile,
                    moduleDirectory = containingDirectory,
                    debugLink = debugLink,
                    objectHasDebugInfo = objectIdentity?.hasDebugInfo ?: false,
                    probed = probed,
                )
        val symbolIdentity = symbolFile?.let { host.identity(it) }

        // The symbol file's own build id, else the object's, else the one the image was reported with.
        val resolvedBuildId =
            symbolIdentity?.buildIds?.firstOrNull()
                ?: objectIdentity?.buildIds?.firstOrNull()
                ?: image.buildId

        return DapSymbolResolution(
            objectFile,
            objectIdentity?.hasDebugInfo ?: false,
            symbolFile,
            probed,
            resolvedBuildId,
        )
    }

    /**
     * Locates the object file: under the sysroot for a remote image, at the image path, in the exec
     * search paths, and for a remote image finally in the module cache.
     */
    private fun locateObjectFile(
        image: DapImageRef,
        probed: MutableList<DapSymbolStep>,
    ): Path? {
        val remote = !image.platform.isLocal
        if (remote) {
            settings.sysroot?.let { sysroot ->
                val candidate = host.path(sysroot.trimEnd('/', '\\') + image.path)
                probe(probed, "platform select --sysroot", candidate, image.buildId)?.let { return it }
            }
        }
        probe(
            probed,
            if (remote) "image path, on this machine" else "image path",
            host.path(image.path),
            image.buildId,
        )?.let { return it }
        settings.execSearchPaths.forEachIndexed { index, dir ->
            val candidate = host.path(dir).resolve(image.fileName)
            probe(probed, "target.exec-search-paths[$index]", candidate, image.buildId)?.let { return it }
        }
        if (remote && settings.useModuleCache) {
            val candidate = moduleCacheEntry(image)
            val source = "platform.module-cache-directory (lldb downloads the object from the device here at attach)"
            probe(probed, source, candidate, image.buildId)?.let { return it }
        }
        return null
    }

    /** Where lldb's module cache keeps the image, keyed by the lowercased build id when there is one. */
    private fun moduleCacheEntry(image: DapImageRef): Path {
        val platformName = settings.platformName ?: defaultPlatformName(image.platform)
        val cache = host.path(settings.moduleCacheDirectory).resolve(platformName).resolve(".cache")
        // For example, cache `/c`, platform `remote-android` and build id `ABCD` give
        // `/c/remote-android/.cache/abcd/libc.so`. Without a build id, the file sits directly in
        // `.cache`.
        val keyed = image.buildId?.let { cache.resolve(it.lowercase(Locale.ROOT)) } ?: cache
        return keyed.resolve(image.fileName)
    }

    /**
     * This is the same mapping as `LldbRemotePlatform.platformName`. A change to one should be
     * made to the other.
     */
    private fun defaultPlatformName(platform: DapExecutionPlatform): String =
        when (platform.os) {
            LldbRemotePlatform.OS_DARWIN -> "remote-macosx"
            LldbRemotePlatform.OS_ANDROID -> "remote-android"
            LldbRemotePlatform.OS_LINUX -> "remote-linux"
            LldbRemotePlatform.OS_WINDOWS -> "remote-windows"
            else -> "remote-gdb-server"
        }

    private fun fallbackModuleDirectory(image: DapImageRef): Path? =
        if (!image.platform.isLocal) moduleCacheEntry(image).parent else host.path(image.path).parent

    private fun explicitSymbolFile(
        image: DapImageRef,
        probed: MutableList<DapSymbolStep>,
    ): Path? {
        for (file in settings.symbolFiles) {
            probe(probed, "target symbols add", host.path(file), image.buildId)?.let { return it }
        }
        return null
    }

    /**
     * Locates a separate symbol file: the debug-file directories first, then on macOS a dSYM.
     */
    private fun locateSymbolFile(
        image: DapImageRef,
        objectFile: Path?,
        moduleDirectory: Path?,
        debugLink: String?,
        objectHasDebugInfo: Boolean,
        probed: MutableList<DapSymbolStep>,
    ): Path? {
        val id = image.buildId

        // The debuginfod lookup is only reported, not performed.
        if (id != null && settings.enableExternalLookup && settings.debuginfodUrls.isNotEmpty()) {
            probed +=
                DapSymbolStep.External(
                    source = "plugin.symbol-locator.debuginfod.server-urls",
                    description = "lldb asks ${settings.debuginfodUrls.joinToString(", ")} for buildid/$id/debuginfo before searching local directories",
                )
        }

        locateWithDefault(id, objectFile, moduleDirectory, debugLink, probed)?.let { return it }

        // The dSYM search depends on the host this runs on, not on the target's os.
        if (host.isMacOs) {
            return locateWithDebugSymbols(
                id,
                objectFile,
                objectHasDebugInfo,
                probed,
            )
        }
        return null
    }

    /** Searches the debug-file directories for the build id or the debug link. */
    private fun locateWithDefault(
        id: String?,
        objectFile: Path?,
        moduleDirectory: Path?,
        debugLink: String?,
        probed: MutableList<DapSymbolStep>,
    ): Path? {
        // Keyed by path so that a directory named twice is probed once; the first source wins.
        val directories = LinkedHashMap<Path, String>()
        settings.debugFileSearchPaths.forEachIndexed { index, dir ->
            directories.putIfAbsent(host.path(dir), "target.debug-file-search-paths[$index]")
        }
        moduleDirectory?.let { directories.putIfAbsent(it, "module directory") }
        if (settings.enableExternalLookup) {
            directories.putIfAbsent(host.workingDirectory, "working directory (symbols.enable-external-lookup)")
            if (!host.isWindows) {
                directories.putIfAbsent(host.path(USR_LIB_DEBUG), "$USR_LIB_DEBUG (symbols.enable-external-lookup)")
            }
        }
        // With neither a build id nor a debug link there is nothing to look for, so no directory
        // is probed or recorded.
        if (id == null && debugLink == null) return null

        for ((dir, source) in directories) {
            // A missing directory is recorded once, not once per candidate inside it.
            if (!host.isDirectory(dir)) {
                probed += DapSymbolStep.Probed("$source, directory", dir, DapSymbolStep.Outcome.MISSING)
                continue
            }
            // Per directory: the build-id layout, then the debug link in `dir`, in `dir/.debug`, and
            // under `dir` plus the module directory.
            val candidates = mutableListOf<Path>()
            id?.let { GnuBuildIdLayout.path(dir, it) }?.let { candidates.add(it) }
            debugLink?.let {
                candidates.add(dir.resolve(it))
                candidates.add(dir.resolve(".debug").resolve(it))
                if (moduleDirectory != null) {
                    // The root is stripped first so that `resolve` appends the module directory.
                    // Resolving an absolute path would replace `dir` entirely. For example,
                    // `/usr/lib/debug`, `/system/lib` and `libc.so.dbg` give
                    // `/usr/lib/debug/system/lib/libc.so.dbg`.
                    val relativeModuleDir = moduleDirectory.root?.relativize(moduleDirectory) ?: moduleDirectory
                    candidates.add(dir.resolve(relativeModuleDir).resolve(it))
                }
            }
            for (candidate in candidates) {
                // The object file itself is not taken as its own separate symbol file.
                if (objectFile != null && host.isSameFile(candidate, objectFile)) continue
                probe(probed, source, candidate, id)?.let { return it }
            }
        }
        return null
    }

    /**
     * On macOS, probes the dSYM beside the object and reports the DebugSymbols.framework and
     * auto-download lookups.
     */
    private fun locateWithDebugSymbols(
        id: String?,
        objectFile: Path?,
        objectHasDebugInfo: Boolean,
        probed: MutableList<DapSymbolStep>,
    ): Path? {
        if (objectFile != null) {
            val name = objectFile.fileName.toString()
            // For example, `/out/app` gives `/out/app.dSYM/Contents/Resources/DWARF/app`.
            val bundle = objectFile.resolveSibling("$name.dSYM").resolve("Contents").resolve("Resources").resolve("DWARF")
            val dSym = bundle.resolve(name)
            probe(probed, "dSYM beside the object", dSym, id)?.let { return it }
        }

        // These lookups are reported only when there is a build id and the object carries no debug
        // info of its own.
        if (id != null && settings.enableExternalLookup && !objectHasDebugInfo) {
            probed +=
                DapSymbolStep.External(
                    source = "DebugSymbols.framework (symbols.enable-external-lookup)",
                    description = "lldb asks Spotlight for a dSYM whose UUID is $id",
                )
            // Any value other than exactly `off` reports the dsymForUUID step.
            if (settings.autoDownload != "off") {
                probed +=
                    DapSymbolStep.External(
                        source = "symbols.auto-download",
                        description = "lldb runs dsymForUUID $id",
                    )
            }
        }
        return null
    }

    private fun probe(
        probed: MutableList<DapSymbolStep>,
        source: String,
        candidate: Path,
        id: String?,
    ): Path? {
        val outcome = outcomeOf(candidate, id)
        probed += DapSymbolStep.Probed(source, candidate, outcome)
        // Every outcome is recorded, but only FOUND stops the search. Any other outcome lets the
        // caller try its next candidate.
        return candidate.takeIf { outcome == DapSymbolStep.Outcome.FOUND }
    }

    private fun outcomeOf(
        candidate: Path,
        id: String?,
    ): DapSymbolStep.Outcome {
        // The checks run in order: the file is missing, then it is not an image, then its id is
        // compared. With no id, any readable image is accepted.
        if (!host.isRegularFile(candidate)) return DapSymbolStep.Outcome.MISSING
        val identity = host.identity(candidate) ?: return DapSymbolStep.Outcome.NOT_AN_IMAGE
        if (id == null) return DapSymbolStep.Outcome.FOUND
        return if (identity.matches(id)) DapSymbolStep.Outcome.FOUND else DapSymbolStep.Outcome.ID_MISMATCH
    }

    private companion object {
        const val USR_LIB_DEBUG: String = "/usr/lib/debug"
    }
}
