package com.android.altlang.dap.lldbkit

import com.android.altlang.dap.core.adapter.DapDebugServerUrl
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapHostPort
import com.android.altlang.dap.core.adapter.debugServer

/**
 * lldb's `platform` commands, which attach a host's lldb to a target it does not run on.
 */
object LldbRemotePlatform {
    /** Operating systems with a dedicated lldb remote platform plugin. */
    const val OS_ANDROID = "android"
    const val OS_LINUX = "linux"
    const val OS_DARWIN = "darwin"
    const val OS_WINDOWS = "windows"

    /** The platform plugin lldb selects over `platform select`. */
    fun platformName(os: String): String =
        when (os) {
            // Any other os string, including an empty one, falls back to the generic gdb-server
            // plugin.
            OS_DARWIN -> "remote-macosx"
            OS_ANDROID -> "remote-android"
            OS_LINUX -> "remote-linux"
            OS_WINDOWS -> "remote-windows"
            else -> "remote-gdb-server"
        }

    /**
     * Selects the remote platform plugin, passing [sysroot] when one is given.
     */
    fun selectCommand(
        os: String,
        sysroot: String?,
    ): String {
        val name = platformName(os)
        // A blank sysroot counts as none, so no empty `--sysroot` argument is emitted. The sysroot
        // is quoted so that spaces in it survive.
        return if (sysroot.isNullOrBlank()) {
            "platform select $name"
        } else {
            "platform select --sysroot ${LldbCommandLine.quote(sysroot)} $name"
        }
    }

    /**
     * Connects the selected platform to the stub at [debugServerUrl].
     */
    fun connectCommand(debugServerUrl: String): String = "platform connect $debugServerUrl"

    /**
     * The `connect` half, or `null` when [platform] is the local host or names no debug server.
     */
    fun connectCommand(platform: DapExecutionPlatform): String? {
        if (platform is DapExecutionPlatform.LocalHost) {
            return null
        }
        // A remote platform that names no debug server yields `null`, not a partial command.
        val server = platform.debugServer ?: return null
        val url =
            when (server) {
                is DapHostPort -> "connect://${server.host}:${server.port}"
                is DapDebugServerUrl -> server.url
            }
        return connectCommand(url)
    }

    /**
     * The commands that put lldb in front of the target: select the platform plugin, then connect.
     */
    fun commands(
        os: String,
        debugServerUrl: String,
        sysroot: String?,
    ): List<String> = listOf(selectCommand(os, sysroot), connectCommand(debugServerUrl))

    /** [commands] for a [DapExecutionPlatform], or `null` when there is nothing to connect to. */
    fun commands(platform: DapExecutionPlatform, sysroot: String? = null): List<String>? {
        val connect = connectCommand(platform) ?: return null
        // Select comes first, because `platform connect` acts on whichever platform is currently
        // selected.
        return listOf(selectCommand(platform.os, sysroot), connect)
    }
}
