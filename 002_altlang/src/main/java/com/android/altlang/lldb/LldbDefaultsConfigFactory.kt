package com.android.altlang.lldb

import com.android.altlang.dap.lldbkit.LldbCommandLine
import com.android.altlang.dap.lldbkit.LldbCommands
import com.android.altlang.dap.lldbkit.LldbRemotePlatform
import com.android.sdklib.devices.Abi
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.SystemInfo
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Assembles Android LLDB attach and launch configuration from resolved debugger settings.
 *
 * This keeps default layering out of the DAP or adapter layer so higher-level callers can promote
 * source mappings, search paths, module search paths, and sysroot handling without rebuilding the
 * base debugger configuration by hand. It also applies a default step-avoid pattern so stepping
 * skips C++ standard library internals.
 */
object LldbDefaultsConfigFactory {
  /**
   * Maps the Android dynamic linker binaries to `/dev/null` so LLDB does not stop in the linker.
   */
  const val BYPASS_LINKER_STOPS_COMMAND =
    "settings set target.object-map \"/system/bin/linker64\" \"/dev/null\" \"/apex/com.android.runtime/bin/linker64\" \"/dev/null\" \"/system/bin/linker\" \"/dev/null\" \"/apex/com.android.runtime/bin/linker\" \"/dev/null\""

  private const val NESTED_TEMPLATE_ARGS =
    """<([^<>]|<([^<>]|<([^<>]|<([^<>]|<[^<>]*>)*>)*>)*>)*>"""

  private const val ABI_TAG = """(\[abi:[a-zA-Z0-9_]+\])?"""

  private const val INLINED_RETURN_TYPE_PREFIX =
    """(([^<>()]|<([^<>]|<([^<>]|<([^<>]|<([^<>]|<[^<>]*>)*>)*>)*>)*>)+ )?"""

  private const val STL_INLINE_ABI_NAMESPACE = """((__ndk1|__1|__u|__cxx11)::)?"""

  private const val MEMBER_NAME =
    """(operator(\(\)[^()]*|[^()]+)|~?[a-zA-Z_][a-zA-Z0-9_]*$ABI_TAG""" +
      """($NESTED_TEMPLATE_ARGS)?)"""

  private const val NON_ABI_DOUBLE_UNDERSCORE_BODY =
    """([a-bd-mo-tv-zA-Z_][a-zA-Z0-9_]*|u[a-zA-Z0-9_]+|n([a-ce-zA-Z0-9_][a-zA-Z0-9_]*""" +
      """|d([a-jl-zA-Z0-9_][a-zA-Z0-9_]*|k([a-zA-Z02-9_][a-zA-Z0-9_]*|1[a-zA-Z0-9_]+)?)?)?""" +
      """|c([a-wyzA-Z0-9_][a-zA-Z0-9_]*|x([a-wyzA-Z0-9_][a-zA-Z0-9_]*""" +
      """|x([a-zA-Z02-9_][a-zA-Z0-9_]*|1([a-zA-Z02-9_][a-zA-Z0-9_]*|1[a-zA-Z0-9_]+)?)?)?)?)"""

  private const val STD_INTERNAL_IDENTIFIER =
    "((__ndk1|__1|__u|__cxx11)::_[A-Z_][a-zA-Z0-9_]*" +
      "|_[A-Z][a-zA-Z0-9_]*" +
      "|__$NON_ABI_DOUBLE_UNDERSCORE_BODY)"

  /**
   * Returns true when [abi] targets an x86 device image.
   */
  private fun isX86Device(abi: Abi?): Boolean {
    return abi == Abi.X86 || abi == Abi.X86_64
  }

  /**
   * Builds [LldbDebugConfig] defaults for the current Android LLDB attach lifecycle.
   *
   * Attach flows begin with an LLDB platform connection and then bind to an existing device
   * process, so these defaults compose shared debugger initialization, optional ART and Rust
   * helper commands, and attach-specific logging or custom startup replay.
   *
   * ART/JNI debugging requires API level 21 or higher when the device API level is known.
   */
  fun createDeviceAttachDefaults(
    abi: Abi? = null,
    deviceApiLevel: Int? = null,
    isArtJni: Boolean = false,
    debugFileSearchPaths: List<Path> = emptyList(),
    symbolSearchPaths: List<Path> = emptyList(),
    sourceMappings: Map<String, String> = emptyMap(),
    moduleSearchPaths: Map<String, Path> = emptyMap(),
    sysroot: Path? = null,
    rustVisualizerPaths: List<Path> = emptyList(),
    disableUnsupportedLanguageWarnings: Boolean = false,
    jstringReaderPath: Path? = null,
    customInitCommands: List<String> = emptyList(),
    customStartupCommands: List<String> = emptyList(),
    customPostAttachCommands: List<String> = emptyList(),
    workingDirectory: String? = null,
    remoteWorkingDirectory: String? = null,
    useMacroVariables: Boolean = false,
    isWindows: Boolean = SystemInfo.isWindows,
    socketUrl: String? = null,
    attachPerformanceLogging: Boolean = false,
    customHostTargetLogPath: Path? = null,
    customDeviceGdbRemoteLogPath: Path? = null
  ): LldbDebugConfig {
    if (isArtJni && deviceApiLevel != null && deviceApiLevel < 21) {
      throw IllegalArgumentException(
        "Android LLDB debugging is only supported on API level 21 and higher (ART)"
      )
    }

    val attachInitCommands = buildRemoteAndroidPlatformCommands(
      sysroot = sysroot,
      socketUrl = socketUrl,
      useMacroVariables = useMacroVariables,
      remoteWorkingDirectory = remoteWorkingDirectory
    )
    attachInitCommands.addAll(
      buildCommonInitCommands(
        isWindows = isWindows,
        isDevice = true,
        readRegistersInBulk = isX86Device(abi),
        bypassLinkerStopsOnLaunch = false,
        sourceMappings = sourceMappings,
        debugFileSearchPaths = debugFileSearchPaths,
        symbolSearchPaths = symbolSearchPaths,
        rustVisualizerPaths = rustVisualizerPaths,
        disableUnsupportedLanguageWarnings = disableUnsupportedLanguageWarnings,
        isArtJni = isArtJni,
        deviceApiLevel = deviceApiLevel,
        jstringReaderPath = jstringReaderPath,
        customInitCommands = customInitCommands
      )
    )

    val preRunCommands =
      mutableListOf("settings set target.process.thread.step-out-avoid-nodebug false")
    preRunCommands.addAll(buildModuleSearchPathCommands(moduleSearchPaths))
    if (isArtJni) {
      preRunCommands.addAll(LldbArtSignalPolicy.createPreRunCommands(abi, deviceApiLevel))
    }

    var performanceLogPaths: LldbPerformanceLogPaths? = null
    if (attachPerformanceLogging) {
      val logDir = resolvePerformanceLogDirectory()
      val timestamp = System.currentTimeMillis()
      val hostTargetLog = customHostTargetLogPath
        ?: logDir.resolve("lldb-host-target-$timestamp.log")
      val deviceGdbRemoteLog = customDeviceGdbRemoteLogPath
        ?: logDir.resolve("lldb-device-gdb-remote-$timestamp.log")
      val lldbHostTargetLogPath = LldbCommandLine.quote(hostTargetLog.toString())
      val lldbDeviceGdbRemoteLogPath = LldbCommandLine.quote(deviceGdbRemoteLog.toString())
      preRunCommands.add("log enable -T -f $lldbHostTargetLogPath lldb target dyld process")
      preRunCommands.add("log enable -T -f $lldbDeviceGdbRemoteLogPath gdb-remote packets")
      performanceLogPaths = LldbPerformanceLogPaths(
        hostTargetLogPath = hostTargetLog,
        deviceGdbRemoteLogPath = deviceGdbRemoteLog
      )
    }

    preRunCommands.addAll(customStartupCommands)

    val postRunCommands = buildPostRunCommands(
      abi = abi,
      isArtJni = isArtJni,
      objectMapCommand = null,
      customPostAttachCommands = customPostAttachCommands
    )

    return LldbDebugConfig(
      symbolSearchPaths = symbolSearchPaths,
      debugFileSearchPaths = debugFileSearchPaths,
      sourceMappings = sourceMappings,
      moduleSearchPaths = moduleSearchPaths,
      sysroot = sysroot,
      isArtJni = isArtJni,
      jstringReaderPath = jstringReaderPath,
      rustVisualizerPaths = rustVisualizerPaths,
      disableUnsupportedLanguageWarnings = disableUnsupportedLanguageWarnings,
      disableAslr = true,
      workingDirectory = workingDirectory,
      remoteWorkingDirectory = remoteWorkingDirectory,
      remoteBinaryPath = null,
      program = null,
      programArgs = emptyList(),
      environmentVariables = emptyMap(),
      initCommands = attachInitCommands,
      preRunCommands = preRunCommands,
      postRunCommands = postRunCommands,
      performanceLogPaths = performanceLogPaths
    )
  }

  /**
   * Builds [LldbDebugConfig] defaults for device launch lifecycles.
   *
   * When [remoteBinaryPath] is set, an exec sequence from [createDeviceLaunchCommands] is stored
   * that creates the target by its on-device path and carries the object-map remapping. Otherwise
   * module search paths are applied as pre-run commands and, when [bypassLinkerStops] is set, the
   * object-map command is replayed as a post-run command.
   */
  fun createDeviceLaunchDefaults(
    abi: Abi? = null,
    program: Path? = null,
    remoteBinaryPath: String? = null,
    programArgs: List<String> = emptyList(),
    environmentVariables: Map<String, String> = emptyMap(),
    debugFileSearchPaths: List<Path> = emptyList(),
    symbolSearchPaths: List<Path> = emptyList(),
    sourceMappings: Map<String, String> = emptyMap(),
    moduleSearchPaths: Map<String, Path> = emptyMap(),
    sysroot: Path? = null,
    rustVisualizerPaths: List<Path> = emptyList(),
    disableUnsupportedLanguageWarnings: Boolean = false,
    disableAslr: Boolean = true,
    remoteWorkingDirectory: String? = null,
    isArtJni: Boolean = false,
    deviceApiLevel: Int? = null,
    jstringReaderPath: Path? = null,
    customInitCommands: List<String> = emptyList(),
    customStartupCommands: List<String> = emptyList(),
    customPostAttachCommands: List<String> = emptyList(),
    useMacroVariables: Boolean = false,
    isWindows: Boolean = SystemInfo.isWindows,
    socketUrl: String? = null,
    bypassLinkerStops: Boolean = true
  ): LldbDebugConfig {
    val launchInitCommands = buildRemoteAndroidPlatformCommands(
      sysroot = sysroot,
      socketUrl = socketUrl,
      useMacroVariables = useMacroVariables,
      remoteWorkingDirectory = remoteWorkingDirectory
    )

    val launchCommands = mutableListOf<String>()
    if (!remoteBinaryPath.isNullOrBlank()) {
      launchCommands.addAll(
        createDeviceLaunchCommands(
          remoteBinaryPath = remoteBinaryPath,
          program = program,
          remoteWorkingDirectory = remoteWorkingDirectory,
          moduleSearchPaths = moduleSearchPaths.toList(),
          disableAslr = disableAslr,
          environmentVariables = environmentVariables,
          programArgs = programArgs,
          bypassLinkerStops = bypassLinkerStops
        )
      )
    }

    launchInitCommands.addAll(
      buildCommonInitCommands(
        isWindows = isWindows,
        isDevice = true,
        readRegistersInBulk = isX86Device(abi),
        bypassLinkerStopsOnLaunch = bypassLinkerStops,
        sourceMappings = sourceMappings,
        debugFileSearchPaths = debugFileSearchPaths,
        symbolSearchPaths = symbolSearchPaths,
        rustVisualizerPaths = rustVisualizerPaths,
        disableUnsupportedLanguageWarnings = disableUnsupportedLanguageWarnings,
        isArtJni = isArtJni,
        deviceApiLevel = deviceApiLevel,
        jstringReaderPath = jstringReaderPath,
        customInitCommands = customInitCommands
      )
    )

    val preRunCommands =
      mutableListOf("settings set target.process.thread.step-out-avoid-nodebug false")
    if (remoteBinaryPath.isNullOrBlank()) {
      preRunCommands.addAll(buildModuleSearchPathCommands(moduleSearchPaths))
    }
    if (isArtJni) {
      preRunCommands.addAll(LldbArtSignalPolicy.createPreRunCommands(abi, deviceApiLevel))
    }
    preRunCommands.addAll(customStartupCommands)
    val postRunObjectMap = if (remoteBinaryPath.isNullOrBlank() && bypassLinkerStops)
      buildObjectMapCommand(moduleSearchPaths.toList(), bypassLinkerStops = true) else null
    val postRunCommands = buildPostRunCommands(
      abi = abi,
      isArtJni = isArtJni,
      objectMapCommand = postRunObjectMap,
      customPostAttachCommands = customPostAttachCommands
    )

    return LldbDebugConfig(
      symbolSearchPaths = symbolSearchPaths,
      debugFileSearchPaths = debugFileSearchPaths,
      sourceMappings = sourceMappings,
      moduleSearchPaths = moduleSearchPaths,
      sysroot = sysroot,
      isArtJni = isArtJni,
      jstringReaderPath = jstringReaderPath,
      rustVisualizerPaths = rustVisualizerPaths,
      disableUnsupportedLanguageWarnings = disableUnsupportedLanguageWarnings,
      disableAslr = disableAslr,
      remoteBinaryPath = remoteBinaryPath,
      program = program,
      programArgs = programArgs,
      environmentVariables = environmentVariables,
      initCommands = launchInitCommands,
      preRunCommands = preRunCommands,
      postRunCommands = postRunCommands,
      launchCommands = launchCommands,
      workingDirectory = null,
      remoteWorkingDirectory = remoteWorkingDirectory
    )
  }

  /**
   * Builds the LLDB exec sequence used by device launch flows.
   *
   * The sequence starts with `target create -d -r <path>` so the debugger creates the target by
   * its device path, optionally together with a local [program], before search paths,
   * environment, program arguments, process launch and object-map remapping are applied.
   */
  fun createDeviceLaunchCommands(
    remoteBinaryPath: String,
    program: Path? = null,
    remoteWorkingDirectory: String? = null,
    moduleSearchPaths: List<Pair<String, Path>> = emptyList(),
    execSearchPaths: List<Path> = emptyList(),
    disableAslr: Boolean = true,
    environmentVariables: Map<String, String> = emptyMap(),
    programArgs: List<String> = emptyList(),
    bypassLinkerStops: Boolean = true
  ): List<String> {
    val commands = mutableListOf<String>()
    val targetCreate = if (program != null) {
      "target create -d -r ${LldbCommandLine.quote(remoteBinaryPath)} " +
        LldbCommandLine.quote(program.toString())
    } else {
      "target create -d -r ${LldbCommandLine.quote(remoteBinaryPath)}"
    }
    commands.add(targetCreate)
    LldbCommands.appendExecSearchPaths(execSearchPaths)?.let { commands.add(it) }
    if (disableAslr) {
      commands.add("settings set target.disable-aslr true")
    }
    LldbCommands.targetEnvVars(environmentVariables)?.let { commands.add(it) }
    LldbCommands.targetRunArgs(programArgs)?.let { commands.add(it) }

    val processLaunchCommand = buildString {
      append("process launch --stop-at-entry")
      if (!remoteWorkingDirectory.isNullOrBlank()) {
        append(" -w ${LldbCommandLine.quote(remoteWorkingDirectory)}")
      }
    }
    commands.add(processLaunchCommand)
    buildObjectMapCommand(moduleSearchPaths, bypassLinkerStops)?.let { commands.add(it) }
    return commands
  }

  /**
   * Builds [LldbDebugConfig] defaults for host launch lifecycles.
   *
   * Host launch sets no exec sequence. LLDB creates [program] locally, while program arguments,
   * environment variables, and working directory remain separate fields until process launch.
   */
  fun createHostLaunchDefaults(
    program: Path? = null,
    programArgs: List<String> = emptyList(),
    environmentVariables: Map<String, String> = emptyMap(),
    debugFileSearchPaths: List<Path> = emptyList(),
    symbolSearchPaths: List<Path> = emptyList(),
    sourceMappings: Map<String, String> = emptyMap(),
    moduleSearchPaths: Map<String, Path> = emptyMap(),
    rustVisualizerPaths: List<Path> = emptyList(),
    disableUnsupportedLanguageWarnings: Boolean = false,
    disableAslr: Boolean = true,
    workingDirectory: String? = null,
    customInitCommands: List<String> = emptyList(),
    customStartupCommands: List<String> = emptyList(),
    customPostAttachCommands: List<String> = emptyList(),
    isWindows: Boolean = SystemInfo.isWindows
  ): LldbDebugConfig {
    val hostInitCommands = buildCommonInitCommands(
      isWindows = isWindows,
      isDevice = false,
      readRegistersInBulk = false,
      bypassLinkerStopsOnLaunch = false,
      sourceMappings = sourceMappings,
      debugFileSearchPaths = debugFileSearchPaths,
      symbolSearchPaths = symbolSearchPaths,
      rustVisualizerPaths = rustVisualizerPaths,
      disableUnsupportedLanguageWarnings = disableUnsupportedLanguageWarnings,
      isArtJni = false,
      deviceApiLevel = null,
      jstringReaderPath = null,
      customInitCommands = customInitCommands
    )

    val preRunCommands =
      mutableListOf("settings set target.process.thread.step-out-avoid-nodebug false")
    preRunCommands.addAll(buildModuleSearchPathCommands(moduleSearchPaths))
    preRunCommands.addAll(customStartupCommands)
    val postRunCommands = buildPostRunCommands(
      abi = null,
      isArtJni = false,
      objectMapCommand = null,
      customPostAttachCommands = customPostAttachCommands
    )

    return LldbDebugConfig(
      symbolSearchPaths = symbolSearchPaths,
      debugFileSearchPaths = debugFileSearchPaths,
      sourceMappings = sourceMappings,
      moduleSearchPaths = moduleSearchPaths,
      isArtJni = false,
      jstringReaderPath = null,
      rustVisualizerPaths = rustVisualizerPaths,
      disableUnsupportedLanguageWarnings = disableUnsupportedLanguageWarnings,
      disableAslr = disableAslr,
      workingDirectory = workingDirectory,
      remoteWorkingDirectory = null,
      remoteBinaryPath = null,
      program = program,
      programArgs = programArgs,
      environmentVariables = environmentVariables,
      initCommands = hostInitCommands,
      preRunCommands = preRunCommands,
      postRunCommands = postRunCommands
    )
  }

  /**
   * Builds the Android LLDB platform prologue for the current workflow.
   *
   * With a socket URL (or the socket URL macro when [useMacroVariables] is set) the remote
   * `android` platform is connected, and [remoteWorkingDirectory] is applied afterwards.
   * Without one, the `android` platform is only selected when a [sysroot] is given.
   */
  private fun buildRemoteAndroidPlatformCommands(
    sysroot: Path?,
    socketUrl: String?,
    useMacroVariables: Boolean,
    remoteWorkingDirectory: String?
  ): MutableList<String> {
    val effectiveSocketUrl =
      socketUrl ?: if (useMacroVariables) "\$SOCKET_URL\$" else null
    val commands = mutableListOf<String>()
    when {
      effectiveSocketUrl != null -> {
        commands.addAll(
          LldbRemotePlatform.commands(
            os = "android",
            debugServerUrl = effectiveSocketUrl,
            sysroot = sysroot?.toString()
          )
        )
        if (!remoteWorkingDirectory.isNullOrBlank()) {
          commands.add("platform settings -w ${LldbCommandLine.quote(remoteWorkingDirectory)}")
        }
      }
      sysroot != null ->
        commands.add(LldbRemotePlatform.selectCommand("android", sysroot.toString()))
    }
    return commands
  }

  /**
   * Adds the post-run commands shared by attach and launch flows.
   *
   * [objectMapCommand] is added when a launch flow without an exec sequence still needs
   * object-map remapping; attach and host flows pass null.
   */
  private fun buildPostRunCommands(
    abi: Abi?,
    isArtJni: Boolean,
    objectMapCommand: String?,
    customPostAttachCommands: List<String>
  ): MutableList<String> {
    val postRunCommands = mutableListOf<String>()
    // Keeps stepping out of C++ standard library internals.
    postRunCommands.add(STEP_AVOID_REGEXP_COMMAND)
    if (objectMapCommand != null) {
      postRunCommands.add(objectMapCommand)
    }
    if (isArtJni) {
      postRunCommands.addAll(LldbArtSignalPolicy.createPostRunCommands())
    }
    postRunCommands.addAll(LldbTargetAbiPolicy.createPostRunCommands(abi))
    postRunCommands.addAll(customPostAttachCommands)
    return postRunCommands
  }

  /**
   * Builds the initialization settings shared across host launch, device launch, and device attach.
   *
   * Covers source mappings, debug file and executable search paths, and Rust visualizer setup,
   * while later stages compose on top of this baseline.
   */
  private fun buildCommonInitCommands(
    isWindows: Boolean,
    isDevice: Boolean,
    readRegistersInBulk: Boolean,
    bypassLinkerStopsOnLaunch: Boolean,
    sourceMappings: Map<String, String>,
    debugFileSearchPaths: List<Path>,
    symbolSearchPaths: List<Path>,
    rustVisualizerPaths: List<Path>,
    disableUnsupportedLanguageWarnings: Boolean,
    isArtJni: Boolean,
    deviceApiLevel: Int?,
    jstringReaderPath: Path?,
    customInitCommands: List<String>
  ): MutableList<String> {
    val initCommands = mutableListOf<String>()
    initCommands.add("settings set auto-confirm true")
    initCommands.add("settings set plugin.jit-loader.gdb.enable off")
    initCommands.add("settings set symbols.enable-lldb-index-cache true")
    initCommands.add("settings set symbols.load-on-demand true")
    initCommands.add("settings set target.preload-symbols false")
    if (readRegistersInBulk) {
      initCommands.add("settings set plugin.process.gdb-remote.use-g-packet-for-reading true")
    }
    if (isDevice) {
      initCommands.add("settings set target.auto-install-main-executable false")
      initCommands.add("settings set target.parallel-module-load false")
      if (bypassLinkerStopsOnLaunch) {
        initCommands.add(BYPASS_LINKER_STOPS_COMMAND)
      }
    }
    initCommands.add("settings set target.process.stop-on-exec false")
    initCommands.addAll(LldbHostOsPolicy.createInitCommands(isWindows))
    LldbCommands.globalSourceMap(sourceMappings.toList())?.let { initCommands.add(it) }
    LldbCommands.globalDebugFileSearchPaths(debugFileSearchPaths)?.let { initCommands.add(it) }
    LldbCommands.globalExecSearchPaths(symbolSearchPaths)?.let { initCommands.add(it) }
    if (disableUnsupportedLanguageWarnings || rustVisualizerPaths.isNotEmpty()) {
      initCommands.add("settings set target.process.unsupported-language-warnings false")
    }
    if (rustVisualizerPaths.isNotEmpty()) {
      initCommands.addAll(
        LldbRustVisualizerPolicy.createInitCommands(
          rustVisualizerPaths = rustVisualizerPaths,
          disableUnsupportedLanguageWarnings = false
        )
      )
    }
    if (isArtJni) {
      initCommands.addAll(
        LldbArtSignalPolicy.createInitCommands(
          deviceApiLevel = deviceApiLevel,
          jstringReaderPath = jstringReaderPath
        )
      )
    }
    initCommands.addAll(customInitCommands)
    return initCommands
  }

  /**
   * Converts typed module search path entries into LLDB init commands.
   */
  fun buildModuleSearchPathCommands(moduleSearchPaths: Map<String, Path>): List<String> {
    return LldbCommands.moduleSearchPaths(moduleSearchPaths.toList())
  }

  /**
   * Builds the `target.object-map` command for [moduleSearchPaths].
   *
   * When no object-map command results from [moduleSearchPaths] but [bypassLinkerStops] is true,
   * a command clearing `target.object-map` is returned instead.
   *
   * @param moduleSearchPaths Module path mappings for the object map.
   * @param bypassLinkerStops Whether to fall back to clearing the object map.
   * @return The object-map command, the clear command, or null.
   */
  private fun buildObjectMapCommand(
    moduleSearchPaths: List<Pair<String, Path>>,
    bypassLinkerStops: Boolean
  ): String? {
    return LldbCommands.objectMap(moduleSearchPaths)
      ?: if (bypassLinkerStops) LldbCommands.clear("target.object-map") else null
  }

  /**
   * Returns the IDE log directory, or the temporary directory when it cannot be resolved.
   */
  private fun resolvePerformanceLogDirectory(): Path {
    val logDirectory = runCatching { PathManager.getLogDir() }.getOrNull()
    return logDirectory ?: Paths.get(System.getProperty("java.io.tmpdir", "/tmp"))
  }

  /**
   * Default for `settings set target.process.thread.step-avoid-regexp`.
   *
   * Matches GNU extension namespaces, operator new/delete, internal `std::` identifiers
   * (including the `__ndk1`, `__1`, `__u` and `__cxx11` inline namespaces) and their members,
   * members of wrapper types such as `unique_ptr`, `shared_ptr`, `optional` and `basic_string`,
   * utility functions such as `move`, `forward` and `make_unique`, and container accessors such
   * as `size`, `data` and `begin`. An optional leading return-type text is allowed before
   * `std::`, as in inlined-function names.
   */
  const val DEFAULT_STEP_AVOID_REGEXP =
    "^(__gnu_(cxx|debug|parallel|pbds|profile)::" +
      "|(void\\*? )?operator (new|delete)(\\[\\])?$ABI_TAG(\\(|$)" +
      "|$INLINED_RETURN_TYPE_PREFIX" +
      "std::($STD_INTERNAL_IDENTIFIER$ABI_TAG($NESTED_TEMPLATE_ARGS)?(::$MEMBER_NAME)*" +
      "|$STL_INLINE_ABI_NAMESPACE([^<>() ]*::)?" +
      "(basic_string(_view)?|unique_ptr|shared_ptr|weak_ptr|auto_ptr|optional|allocator" +
      "(_traits)?|char_traits|default_delete|reference_wrapper|reverse_iterator" +
      "|move_iterator)($NESTED_TEMPLATE_ARGS)?::$MEMBER_NAME" +
      "|$STL_INLINE_ABI_NAMESPACE((rel_ops|(literals::)?(string(_view)?_literals))::)?" +
      "((move(_if_noexcept)?|forward|make_(unique|shared|optional)|allocate_shared" +
      "|addressof|as_const|to_address|c?ref|get(_if)?)$ABI_TAG($NESTED_TEMPLATE_ARGS)?" +
      "|operator[^()]+)" +
      "|$STL_INLINE_ABI_NAMESPACE" +
      "(([^<>() ]|<([^<>]|<([^<>]|<([^<>]|<([^<>]|<[^<>]*>)*>)*>)*>)*>)+::)?" +
      "(operator(\\*|->|\\[\\])|s?size|empty|max_size|capacity|data|at|front|back" +
      "|top|c?r?(begin|end)|get)$ABI_TAG($NESTED_TEMPLATE_ARGS)?)" +
      "(\\(|$))"

  /**
   * LLDB command that applies [DEFAULT_STEP_AVOID_REGEXP].
   */
  const val STEP_AVOID_REGEXP_COMMAND =
    "settings set target.process.thread.step-avoid-regexp $DEFAULT_STEP_AVOID_REGEXP"
}
