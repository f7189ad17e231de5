package com.android.altlang.dap.jdwp

import com.intellij.debugger.impl.DebuggerSession
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project

/** Connects IntelliJ's debugger to a JDWP-exposing target. */
interface JdwpTargetConnector {
    /**
     * Used in error messages and the debugger session name.
     */
    val displayName: String

    /**
     * Listeners and environments created while connecting are tied to parentDisposable.
     */
    suspend fun connectJavaDebugger(
        project: Project,
        parentDisposable: Disposable,
    ): DebuggerSession
}
