package com.android.altlang.dap.lldbdapkit

import com.android.altlang.dap.core.adapter.DapRequestKey
import com.android.altlang.dap.core.adapter.buildRequestArgs

/** Shared vocabulary of lldb-dap's protocol dialect. */
object LldbDap {
    /** The lldb-dap request dialect identifier. */
    const val DIALECT = "lldb-dap"

    /**
     * Dialect-keyed request args that put [commands] into `initCommands`; empty when there are
     * no commands.
     */
    fun initCommands(commands: List<String>): Map<String, Map<String, Any?>> =
        if (commands.isEmpty()) emptyMap()
        else mapOf(DIALECT to buildRequestArgs { put(Keys.INIT_COMMANDS, commands) })

    /** lldb-dap launch/attach request keys. */
    object Keys {
        // locations / environment / command lists
        val PROGRAM = DapRequestKey<String>("program")
        val ARGS = DapRequestKey<List<String>>("args")
        val CWD = DapRequestKey<String>("cwd")
        val ENV = DapRequestKey<Map<String, String>>("env")
        // Filled by initCommands() and, for remote platforms, rewritten by adjustRequestArgs so
        // that it ends with a platform connect.
        val INIT_COMMANDS = DapRequestKey<List<String>>("initCommands")
        val LAUNCH_COMMANDS = DapRequestKey<List<String>>("launchCommands")
        val ATTACH_COMMANDS = DapRequestKey<List<String>>("attachCommands")

        // attach target selectors
        val PID = DapRequestKey<Long>("pid")
        // adjustRequestArgs only ever writes true here and never adds a false value.
        val WAIT_FOR = DapRequestKey<Boolean>("waitFor")
        // Endpoint attach targets write their host and port under these two keys.
        val GDB_REMOTE_HOSTNAME = DapRequestKey<String>("gdb-remote-hostname")
        val GDB_REMOTE_PORT = DapRequestKey<Int>("gdb-remote-port")

        // remote targeting
        val PLATFORM_NAME = DapRequestKey<String>("platformName")
        // Scanned for symbol settings together with the other pre-debuggee command lists.
        val PRE_RUN_COMMANDS = DapRequestKey<List<String>>("preRunCommands")

        // lldb-dap-native launch args
        val STOP_ON_ENTRY = DapRequestKey<Boolean>("stopOnEntry")
        val DISABLE_ASLR = DapRequestKey<Boolean>("disableASLR")
        val TIMEOUT = DapRequestKey<Int>("timeout")

        // session-scope
        val SOURCE_PATH = DapRequestKey<String>("sourcePath")
        val DEBUGGER_ROOT = DapRequestKey<String>("debuggerRoot")
        val POST_RUN_COMMANDS = DapRequestKey<List<String>>("postRunCommands")
        val EXIT_COMMANDS = DapRequestKey<List<String>>("exitCommands")
        val COMMAND_ESCAPE_PREFIX = DapRequestKey<String>("commandEscapePrefix")

        /**
         * Command lists that run before the debuggee is launched or attached. Scanned by
         * `symbolResolver`; `postRunCommands`, `exitCommands` and `commandEscapePrefix` are not
         * part of it.
         */
        val PRE_DEBUGGEE_COMMANDS = listOf(INIT_COMMANDS, PRE_RUN_COMMANDS, ATTACH_COMMANDS, LAUNCH_COMMANDS)
    }
}
