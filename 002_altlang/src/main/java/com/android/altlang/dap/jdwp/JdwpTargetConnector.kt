/*
 * Defines the connector contract and the shared wait logic that turns an asynchronous JDWP attach
 * into a suspend call. awaitJdwpVmCreated races three outcomes: a command scheduled on the
 * debugger manager thread, a listener from attachFailureListener that reports attach failure or
 * early detach, and coroutine cancellation. One AtomicBoolean shared by all three lets only the
 * first finisher resume the continuation. Each path also unregisters the listener. onEdt moves IDE
 * calls onto the EDT only when needed.
 */
package com.android.altlang.dap.jdwp

import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebugProcessListener
import com.intellij.debugger.engine.events.DebuggerCommandImpl
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.impl.PrioritizedTask
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RemoteConnection
import com.intellij.execution.configurations.RunProfileState
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Connects IntelliJ's debugger to a JDWP-exposing target. */
interface JdwpTargetConnector {
    /**
     * Human-readable target name, used in error messages.
     */
    val displayName: String

    suspend fun connectJavaDebugger(
        project: Project,
        parentDisposable: Disposable,
    ): DebuggerSession
}

internal suspend fun awaitJdwpVmCreated(
    session: DebuggerSession,
    displayName: String,
    parentDisposable: Disposable,
): DebuggerSession {
    // If there is no process, no manager thread, or the process is already attached, the session
    // is returned without waiting.
    val debugProcess = session.process ?: return session
    val managerThread = debugProcess.managerThread ?: return session
    if (debugProcess.isAttached) return session
    return suspendCancellableCoroutine { continuation ->
        val completed = AtomicBoolean(false)
        // The attach callback is a no-op here; success is decided by the scheduled command, not by
        // processAttached.
        val listener =
            attachFailureListener(
                debugProcess = debugProcess,
                displayName = displayName,
                detachPhase = "JDWP handshake",
                completed = completed,
                continuation = continuation,
            ) {}
        // Registering with parentDisposable also removes the listener if the parent is disposed
        // first.
        debugProcess.addDebugProcessListener(listener, parentDisposable)
        // The command is queued on the debugger manager thread. When it runs, the current process
        // state decides between success and failure.
        managerThread.schedule(
            object : DebuggerCommandImpl(PrioritizedTask.Priority.NORMAL) {
                override fun action() {
                    debugProcess.removeDebugProcessListener(listener)
                    // Losing the compareAndSet means a listener callback or cancellation already
                    // resumed the continuation, so this command does nothing.
                    if (!completed.compareAndSet(false, true)) return
                    if (!continuation.isActive) return
                    // Success requires that the process is neither detached nor detaching when the
                    // command runs.
                    if (!debugProcess.isDetached && !debugProcess.isDetaching) {
                        continuation.resume(session)
                    } else {
                        continuation.resumeWithException(
                            ExecutionException(
                                "Failed to attach JVM to $displayName: " +
                                    "debug process terminated during JDWP handshake",
                            ),
                        )
                    }
                }

                // This fires when the manager thread drops the command instead of running it, and
                // it is reported as a failure.
                override fun commandCancelled() {
                    debugProcess.removeDebugProcessListener(listener)
                    if (!completed.compareAndSet(false, true)) return
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            ExecutionException("Cancelled while attaching JVM to $displayName"),
                        )
                    }
                }
            },
        )
        continuation.invokeOnCancellation {
            // Setting the flag first turns any late command or listener callback into a no-op.
            completed.set(true)
            debugProcess.removeDebugProcessListener(listener)
            try {
                // Forces the target VM to terminate, and any error is swallowed.
                debugProcess.stop(/* forceTerminateVM = */ true)
            } catch (_: Throwable) {
                // JDWP teardown is best-effort while cancelling a debug connection.
            }
        }
    }
}

/** Runs [block] on the EDT, switching there only when an application exists and the caller is off the EDT. */
internal suspend fun <T> onEdt(block: () -> T): T {
    // A Throwable from the application lookup is treated as no application, so the block runs on
    // the current thread.
    val app: Application? =
        try {
            application
        } catch (_: Throwable) {
            null
        }
    // Switches to the EDT only when an application exists and the caller is off the dispatch
    // thread; otherwise it runs the block in place.
    return if (app != null && !app.isDispatchThread) withContext(Dispatchers.EDT) { block() } else block()
}

/**
 * completed and continuation are shared with the caller, so the first finisher on either side
 * wins. onProcessAttached receives the listener itself, so the caller can unregister it.
 */
internal fun attachFailureListener(
    debugProcess: DebugProcessImpl,
    displayName: String,
    detachPhase: String,
    completed: AtomicBoolean,
    continuation: CancellableContinuation<*>,
    onProcessAttached: (DebugProcessListener) -> Unit,
): DebugProcessListener =
    object : DebugProcessListener {
        override fun processAttached(process: DebugProcess) {
            onProcessAttached(this)
        }

        override fun attachException(
            runProfileState: RunProfileState?,
            exception: ExecutionException?,
            remoteConnection: RemoteConnection?,
        ) {
            debugProcess.removeDebugProcessListener(this)
            if (!completed.compareAndSet(false, true)) return
            if (continuation.isActive) {
                // Reports the debugger's own exception if one was given, otherwise a generic
                // attach failure.
                continuation.resumeWithException(exception ?: ExecutionException("Failed to attach JVM to $displayName"))
            }
        }

        override fun processDetached(
            process: DebugProcess,
            closedByUser: Boolean,
        ) {
            debugProcess.removeDebugProcessListener(this)
            if (!completed.compareAndSet(false, true)) return
            if (continuation.isActive) {
                // detachPhase names the stage; for example, "JDWP handshake" yields "process
                // detached before JDWP handshake completed".
                continuation.resumeWithException(
                    ExecutionException(
                        "Failed to attach JVM to $displayName: process detached before $detachPhase completed",
                    ),
                )
            }
        }
    }
