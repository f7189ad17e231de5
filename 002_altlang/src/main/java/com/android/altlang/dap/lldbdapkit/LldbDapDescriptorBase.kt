package com.android.altlang.dap.lldbdapkit

import com.android.altlang.dap.adapterkit.attach.AttachPreflight
import com.android.altlang.dap.adapterkit.transport.TcpFromServerOutputBlueprint
import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapAttachTargetKind
import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapProtocolExtension
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.core.adapter.DapServerSpawnSpec
import com.android.altlang.dap.core.adapter.debugServer
import com.android.altlang.dap.core.adapter.isLocal
import com.android.altlang.dap.core.symbols.DapSymbolResolver
import com.android.altlang.dap.lldbkit.LldbCommand
import com.android.altlang.dap.lldbkit.LldbCommands
import com.android.altlang.dap.lldbkit.LldbRemotePlatform
import com.android.altlang.dap.lldbkit.LldbSettings
import com.android.altlang.dap.lldbkit.LldbSymbolLocator
import java.nio.file.Path

/**
 * Raw lldb-dap binary mechanics: spawn transport, request dialect, attach keys, symbol
 * settings. Concrete descriptors derive from this.
 */
abstract class LldbDapDescriptorBase : DapAdapterDescriptor {
    /**
     * The backslashes stop Kotlin string templating, so the blueprint receives literal ${address}
     * and ${port} placeholders.
     */
    companion object {
        /**
         * The line lldb-dap prints once it listens; `TcpFromServerOutputBlueprint` reads the
         * address and port from it.
         */
        const val LISTEN_ANNOUNCEMENT = "Listening for: connection://[\${address}]:\${port}"
    }

    /**
     * Final so it always equals LldbDap.DIALECT, the key initCommands() puts its args under.
     */
    final override val requestDialect: String = LldbDap.DIALECT
    final override val consolePrompt: String = "(lldb) "

    override val vsCodeTypes: Set<String> = setOf(LldbDap.DIALECT)
    override val attachTargets: Set<DapAttachTargetKind> =
        setOf(DapAttachTargetKind.PROCESS_ID, DapAttachTargetKind.PROCESS_NAME, DapAttachTargetKind.ENDPOINT)

    /** Environment handed to the adapter process on top of the inherited environment. */
    open fun launchEnvironment(binary: Path): Map<String, String> = emptyMap()

    /**
     * Port 0 lets the OS pick a free loopback port, and the real port is learned only from the
     * announcement line, so this listen argument and LISTEN_ANNOUNCEMENT must stay in step.
     */
    override fun spawnSpec(binary: Path): DapServerSpawnSpec = DapServerSpawnSpec(
        command = listOf(
            binary.toString(),
            "--connection", "listen://127.0.0.1:0",
            "--connection-timeout", "10",
            "--repl-mode", "command",
        ),
        env = launchEnvironment(binary),
        transport = TcpFromServerOutputBlueprint(LISTEN_ANNOUNCEMENT),
    )

    /**
     * A remote platform is accepted only when it names a debug server.
     */
    override fun supportsPlatform(platform: DapExecutionPlatform): Boolean =
        platform is DapExecutionPlatform.LocalHost || platform.debugServer != null

    /**
     * Writes the attach selector for [target] into [args], defaulting `stopOnEntry` to false for
     * attach targets, and for remote platforms makes `initCommands` select and connect the
     * platform.
     */
    override fun adjustRequestArgs(args: MutableMap<String, Any?>, target: DapRequestTarget) {
        when (target) {
            is DapRequestTarget.Launch -> Unit
            is DapRequestTarget.ProcessId -> {
                args[LldbDap.Keys.PID.name] = target.pid
                // putIfAbsent keeps a stopOnEntry the caller set explicitly.
                args.putIfAbsent(LldbDap.Keys.STOP_ON_ENTRY.name, false)
            }
            is DapRequestTarget.ProcessName -> {
                args[LldbDap.Keys.PROGRAM.name] = target.name
                if (target.waitFor) args[LldbDap.Keys.WAIT_FOR.name] = true
                args.putIfAbsent(LldbDap.Keys.STOP_ON_ENTRY.name, false)
            }
            is DapRequestTarget.Endpoint -> {
                args[LldbDap.Keys.GDB_REMOTE_HOSTNAME.name] = target.host
                args[LldbDap.Keys.GDB_REMOTE_PORT.name] = target.port
                args.putIfAbsent(LldbDap.Keys.STOP_ON_ENTRY.name, false)
            }
        }
        // Local platforms need no platform connection.
        val connectCommand = LldbRemotePlatform.connectCommand(target.platform) ?: return

        // A missing or non-list initCommands counts as empty, and every element is turned into a
        // string.
        val existingInit = existingCommands(args[LldbDap.Keys.INIT_COMMANDS.name])

        // A `platform select` is custom when it names a platform other than the target's own, or
        // carries extra options.
        val remotePlatform = LldbRemotePlatform.platformName(target.platform.os)
        // A select that names the target's own platform with no extra options is not custom, and
        // neither is one that names no platform.
        fun isCustomPlatformSelect(cmd: String) =
            (LldbCommands.recognize(cmd) as? LldbCommand.PlatformSelect)
                ?.let { it.platformName != null && (it.platformName != remotePlatform || it.hasExtraOptions) } == true
        fun isAnyPlatformSelect(cmd: String) = LldbCommands.recognize(cmd) is LldbCommand.PlatformSelect
        fun isPlatformConnect(cmd: String) = LldbCommands.recognize(cmd) is LldbCommand.PlatformConnect

        // Example: [select custom, A, connect c1, B, connect c2] becomes [select custom, A, ours,
        // B].
        val list = if (existingInit.any { isCustomPlatformSelect(it) }) {
            // Custom platform: keep every other command; the first `platform connect` is replaced
            // by ours, later ones are dropped, and ours goes last if there was none.
            var connectReplaced = false
            val result = ArrayList<String>()
            for (cmd in existingInit) {
                if (isPlatformConnect(cmd)) {
                    if (!connectReplaced) {
                        result += connectCommand
                        connectReplaced = true
                    }
                    continue
                }
                result += cmd
            }
            if (!connectReplaced) result += connectCommand
            result
        } else if (existingInit.any { isAnyPlatformSelect(it) }) {
            // Keep the first `platform select`, drop later ones and every `platform connect`,
            // then append our connect.
            var selectKept = false
            // Example: [select s1, connect c, select s2, X] becomes [select s1, X, ours].
            val kept = existingInit.filter {
                when {
                    isPlatformConnect(it) -> false
                    // `true` for the first occurrence, `false` for every later one.
                    isAnyPlatformSelect(it) -> !selectKept.also { selectKept = true }
                    else -> true
                }
            }
            kept + connectCommand
        } else {
            // No select at all: drop any `platform connect` and append a select plus our connect.
            val kept = existingInit.filterNot { isPlatformConnect(it) }
            // Example: [A, connect c] becomes [A, select for the target OS, ours].
            kept + listOf(LldbRemotePlatform.selectCommand(target.platform.os, sysroot = null), connectCommand)
        }

        // Replaces the whole list; commands that are not platform select or connect keep their
        // relative order.
        args[LldbDap.Keys.INIT_COMMANDS.name] = list
    }

    // ── symbol settings ───────────────────────────────────────────────────────────

    /** Parses the pre-debuggee commands into an [LldbSymbolLocator]. */
    override fun symbolResolver(
        args: Map<String, Any?>,
        platform: DapExecutionPlatform,
        environment: Map<String, String>,
    ): DapSymbolResolver {
        // Lists are concatenated in PRE_DEBUGGEE_COMMANDS order (init, preRun, attach, launch),
        // and a missing or non-list value contributes nothing.
        val commands = LldbDap.Keys.PRE_DEBUGGEE_COMMANDS.flatMap { existingCommands(args[it.name]) }
        val settings = LldbSettings.parse(commands, environment)

        return LldbSymbolLocator(settings)
    }

    /** Elements of [value] as strings when it is a list, otherwise an empty list. */
    private fun existingCommands(value: Any?): List<String> =
        (value as? List<*>)?.map { it.toString() } ?: emptyList()

    // ── attach pre-flight ────────────────────────────────────────────────────────

    /** Host-side checks that can block an attach; only run for local targets. */
    override fun attachPreflight(target: DapRequestTarget): List<DapDiagnostic> {
        // Non-local targets always get an empty diagnostic list.
        if (!target.platform.isLocal) return emptyList()
        return when (target) {
            is DapRequestTarget.ProcessId -> AttachPreflight.forPtraceAttach(target.pid)
            is DapRequestTarget.ProcessName -> listOfNotNull(AttachPreflight.macDeveloperMode())
            else -> emptyList()
        }
    }

    override fun protocolExtensions(): List<DapProtocolExtension> = listOf(LldbDapProtocolExtension())

}
