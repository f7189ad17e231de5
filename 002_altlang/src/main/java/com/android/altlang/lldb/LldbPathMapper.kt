package com.android.altlang.lldb

import com.android.sdklib.devices.Abi
import com.android.tools.idea.util.StudioPathManager
import com.intellij.ide.plugins.PluginManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.SystemInfo
import java.nio.file.Files
import java.nio.file.Path

/**
 * Service for translating logical LLDB paths to physical paths.
 *
 * When running as a plugin, paths are resolved relative to the plugin directory.
 * When running from sources, StudioPathManager is used to find the prebuilts in the source tree.
 */
@Service(Service.Level.APP)
class LldbPathMapper(
    private val runningFromSources: Boolean,
    private val pluginPathProvider: () -> Path
) {

    /**
     * The service container uses this constructor. The plugin lookup is deferred through the lazy
     * pluginPath, so a missing plugin (the !!) throws only when a plugin-layout path is first
     * needed.
     */
    constructor() : this(
        StudioPathManager.isRunningFromSources(),
        { PluginManager.getPluginByClass(LldbPathMapper::class.java)!!.pluginPath }
    )

    // N.B. Plugin Host layout:
    // [dir]/resources/lldb/bin/<program>
    // [dir]/resources/lldb/lib/python
    // [dir]/resources/lldb/lib64/python
    //
    // N.B. Dev Host Layout:
    // prebuilts/tools/<host>/lldb/bin/<program>
    // prebuilts/tools/<host>/lldb/lib/python
    // prebuilts/tools/<host>/lldb/lib64/python

    private val pluginPath: Path by lazy { pluginPathProvider() }

    /**
     * This is evaluated when the service is constructed, so an unrecognised OS makes the service
     * itself fail. Only macOS is split by CPU architecture.
     */
    private val hostSegment: String = when {
        SystemInfo.isLinux -> "linux-x86_64"
        SystemInfo.isMac && SystemInfo.OS_ARCH == "aarch64" -> "darwin-arm64"
        SystemInfo.isMac -> "darwin-x86_64"
        SystemInfo.isWindows -> "windows-x86_64"
        else -> throw IllegalStateException("Unknown host")
    }

    /**
     * Python prebuilts are not split by architecture. Windows adds an x64 subdirectory.
     */
    private val pythonHostSegment: String = when {
        SystemInfo.isLinux -> "linux-x86"
        SystemInfo.isMac -> "darwin-x86"
        SystemInfo.isWindows -> "windows-x86/x64"
        else -> throw IllegalStateException("Unknown host")
    }

    private val exe: String = if (SystemInfo.isWindows) ".exe" else ""

    private val lldbHostDir: Path by lazy {
        if (runningFromSources) {
            StudioPathManager.resolvePathFromSourcesRoot("prebuilts/tools/$hostSegment/lldb")
        } else {
            pluginPath.resolve("resources/lldb")
        }
    }

    /**
     * In plugin mode lldb and lldb-extras share one directory, so both resolve to resources/lldb.
     */
    private val lldbHostExtrasDir: Path by lazy {
        // Note: lldb-server is in lldb-extras, and the other lldb-* are in lldb
        if (runningFromSources) {
            StudioPathManager.resolvePathFromSourcesRoot("prebuilts/tools/$hostSegment/lldb-extras")
        } else {
            pluginPath.resolve("resources/lldb")
        }
    }

    private val lldbAndroidPath: Path by lazy {
        if (runningFromSources) {
            StudioPathManager.resolvePathFromSourcesRoot("prebuilts/tools/common/lldb/android")
        } else {
            pluginPath.resolve("resources/lldb/android")
        }
    }

    private val lldbDir: Path by lazy {
        if (runningFromSources) {
            StudioPathManager.resolvePathFromSourcesRoot("prebuilts/tools/common/lldb")
        } else {
            pluginPath.resolve("resources/lldb")
        }
    }

    private val pythonHome: Path by lazy {
        if (runningFromSources) {
            StudioPathManager.resolvePathFromSourcesRoot("prebuilts/python/$pythonHostSegment")
        } else {
            // In the plugin layout PYTHONHOME is the lldb resources root itself.
            pluginPath.resolve("resources/lldb")
        }
    }

    private val pythonPath: Path by lazy {
        // macOS keeps the python modules under lib64; every other host uses lib.
        val pythonRel = if (SystemInfo.isMac) "lib64/python" else "lib/python"
        lldbHostDir.resolve(pythonRel)
    }

    /** Resolves AOSP prebuilt for this (e.g.) lldb-dap
     * e.g. file=lldb-dap, returns absolute path to
     * lldb/bin/lldb-dap (with .exe on Windows)
     */
    fun getHostExecutable(file: String): Path = lldbHostDir.resolve("bin/${file}${exe}").also {
        // Throws IllegalStateException when the file is absent or not a regular file. It never
        // returns a missing path.
        check(Files.isRegularFile(it)) { "$it did not exist" }
    }

    /** e.g. darwin => absolute path to [aosp]/prebuilts/python/darwin-x86 */
    fun getHostExecutablePythonHome() = pythonHome.also {
        check(Files.isDirectory(it)) { "PYTHONHOME '$it' is not a directory" }
    }

    /** e.g. darwin => absolute path to [aosp]/prebuilts/tools/darwin-x86_64/lldb/lib64 */
    fun getHostExecutablePythonLib(): Path = if (SystemInfo.isWindows) {
        // On Windows this is bin rather than lib64. Unlike the other getters, nothing here checks
        // that the directory exists.
        lldbHostDir.resolve("bin")
    } else {
        lldbHostDir.resolve("lib64")
    }

    fun getHostExecutablePythonPath(): Path = pythonPath.also {
        check(Files.isDirectory(it)) { "PYTHONPATH '$it' is not a directory" }
    }

    /** e.g. linux => absolute path to [aosp]/prebuilts/tools/linux-x86_64/lldb-extras/bin/lldb-server */
    fun getLldbServer(): Path {
        // On macOS this always throws, so there is no host lldb-server there.
        if (SystemInfo.isMac) {
            // TODO: Find XCode debugserver in a principled way. Host-side MacOS debugging not
            // supported until then
            error("TODO: Find XCode debugserver in a principled way." +
               " Host-side MacOS debugging not supported until then")
        } else {
            return lldbHostExtrasDir.resolve("bin/lldb-server$exe").also {
                check(Files.isRegularFile(it)) { "$it did not exist" }
            }
        }
    }

    /** e.g. arm64-v8a => absolute path to [aosp]/prebuilts/tools/common/lldb/android/arm64-v8a/lldb-server */
    fun getLldbServer(abi: Abi): Path {
        // The directory name is the Abi's string form, for example arm64-v8a/lldb-server.
        val path = lldbAndroidPath.resolve("$abi/lldb-server")
        check(Files.isRegularFile(path)) { "$path did not exist" }
        return path
    }

    fun getStartLldbServer(): Path = lldbAndroidPath.resolve("start_lldb_server.sh").also {
        check(Files.isRegularFile(it)) { "$it did not exist" }
    }

    /** e.g. tool/something/foo -> aosp/prebuilts/tools/common/lldb/tool/something/foo */
    fun getLldbFile(relativePath: String): Path = lldbDir.resolve(relativePath).also {
        check(Files.isRegularFile(it)) { "$it did not exist" }
    }
}
