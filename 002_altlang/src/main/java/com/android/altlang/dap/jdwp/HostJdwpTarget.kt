/*
 * Attaches the IDE's Java debugger, as a socket client, to a JVM that is already listening for
 * JDWP at host:port. connectJavaDebugger builds the connection and a private debug environment on
 * the EDT and asks the debugger manager to attach. It then suspends in awaitJdwpVmCreated until
 * the handshake succeeds or fails. The environment is registered under the caller's disposable,
 * and once disposed it refuses to create further execution results.
 */
package com.android.altlang.dap.jdwp

import com.intellij.debugger.DebugEnvironment
import com.intellij.debugger.DebuggerGlobalSearchScope
import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.engine.RemoteDebugProcessHandler
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RemoteConnection
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Disposer
import com.intellij.psi.search.GlobalSearchScope
import java.util.concurrent.TimeUnit

class HostJdwpTarget(
    val host: String = "localhost",
    val port: Int,
) : JdwpTargetConnector {
    /**
     * For example, host "localhost" and port 5005 give "localhost:5005", which appears in error
     * messages and in the session name.
     */
    override val displayName: String = "$host:$port"

    override suspend fun connectJavaDebugger(
        project: Project,
        parentDisposable: Disposable,
    ): DebuggerSession {
        // attachVirtualMachine runs through onEdt, and a null result becomes an
        // ExecutionException, so callers never receive a null session.
        val session =
            onEdt {
                // serverMode false means the IDE connects out to the target instead of listening,
                // and the address is just the port number as text.
                val connection =
                    RemoteConnection(
                        /* useSockets = */ true,
                        /* hostName = */ host,
                        /* address = */ port.toString(),
                        /* serverMode = */ false,
                    )
                val debugEnvironment = HostJdwpDebugEnvironment(project, displayName, connection, parentDisposable)
                DebuggerManagerEx.getInstanceEx(project).attachVirtualMachine(debugEnvironment)
                    ?: throw ExecutionException("Failed to attach JVM to $displayName: attachVirtualMachine returned null")
            }
        // Returns at once if the session is already attached; otherwise it waits for the handshake
        // to finish.
        return awaitJdwpVmCreated(session, displayName, parentDisposable)
    }

    private class HostJdwpDebugEnvironment(
        private val project: Project,
        private val sessionName: String,
        private val remoteConnection: RemoteConnection,
        parentDisposable: Disposable,
    ) : DebugEnvironment, Disposable {
        /**
         * Only createExecutionResult reads this nullable copy, which dispose clears; the other
         * overrides use the constructor's project.
         */
        private var disposableProject: Project? = project

        init {
            // Disposing the parent disposes this environment, and through the registration below,
            // its console.
            Disposer.register(parentDisposable, this)
        }

        override fun createExecutionResult(): ExecutionResult {
            // Fails once dispose has run, so no console is created for a torn-down environment.
            val project = disposableProject ?: throw IllegalStateException("The project is disposed")
            val consoleView = TextConsoleBuilderFactory.getInstance().createBuilder(project).console
            Disposer.register(this, consoleView)
            // A remote handler is used because no local process is launched; the console attaches
            // to it for output.
            val processHandler = RemoteDebugProcessHandler(project)
            consoleView.attachToProcess(processHandler)
            return DefaultExecutionResult(consoleView, processHandler)
        }

        override fun dispose() {
            disposableProject = null
        }

        override fun getSearchScope(): GlobalSearchScope =
            DebuggerGlobalSearchScope(
                try {
                    // Any Throwable here falls back to an empty scope, so getSearchScope itself
                    // does not throw.
                    GlobalSearchScope.allScope(project)
                } catch (_: Throwable) {
                    GlobalSearchScope.EMPTY_SCOPE
                },
                project,
            )

        override fun isRemote(): Boolean = true

        override fun getRemoteConnection(): RemoteConnection = remoteConnection

        /**
         * 15 seconds, that is 15000 ms.
         */
        override fun getPollTimeout(): Long = TimeUnit.SECONDS.toMillis(15)

        override fun getSessionName(): String = "Host JVM Debugger ($sessionName)"

        override fun getRunJre(): Sdk? =
            try {
                // Returns null instead of propagating any Throwable from the SDK lookup.
                ProjectRootManager.getInstance(project).projectSdk
            } catch (_: Throwable) {
                null
            }
    }
}
