package com.android.altlang.dap.jdwp

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.JavaDebugProcess
import com.intellij.debugger.engine.events.DebuggerCommandImpl
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.debugger.impl.PrioritizedTask
import com.intellij.execution.ExecutionException
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Binds a DAP debug session to the lifecycle of a companion Java (JDWP) debugger session.
 */
object JdwpHybridCoordinator {
    private val log = Logger.getInstance(JdwpHybridCoordinator::class.java)
    private const val HEADLESS_DETACH_TIMEOUT_MS = 5_000L
    private const val MANAGER_DRAIN_TIMEOUT_MS = 1_000L

    @Suppress("LongMethod")
    suspend fun coordinateHybridSession(
        project: Project,
        dapSession: XDebugSession,
        connector: JdwpTargetConnector,
        showSessionTab: Boolean = true,
        parentDisposable: Disposable? = null,
        onJavaSessionChanged: (XDebugSession?) -> Unit = {},
        scheduleHeadlessDetach: ((suspend () -> Unit) -> Unit)? = null,
    ) {
        log.info("Starting hybrid JDWP coordination for DAP session '${dapSession.sessionName}' on target '${connector.displayName}'.")

        // One flag shared by every stop path (DAP listener, Java tab listener, abort checks, error
        // handlers). Only the path whose compareAndSet wins terminates the counterpart, so one
        // session stopping the other does not trigger another stop in return.
        val isTerminating = AtomicBoolean(false)

        // Set on the EDT by showJavaTab and read from listener and coroutine threads. It stays
        // null in headless mode and until the tab exists, which makes terminateJavaSession take
        // its process-handler fallback.
        val javaXSessionRef = AtomicReference<XDebugSession?>(null)

        // Register resources against a checked disposable so we can detect a session
        // that was disposed concurrently.
        val sessionDisposable = Disposer.newCheckedDisposable("JdwpHybridSession-${dapSession.sessionName}")
        // tryRegister fails when the parent is already disposed. The child is then disposed by
        // hand because nothing else owns it.
        if (parentDisposable != null && !Disposer.tryRegister(parentDisposable, sessionDisposable)) {
            // Parent has already been disposed — nothing to do.
            Disposer.dispose(sessionDisposable)
            return
        }

        var javaSession: DebuggerSession? = null

        try {
            // Resources created by the connector are tied to sessionDisposable, so every exit path
            // below must dispose it.
            val connectedSession = connector.connectJavaDebugger(project, sessionDisposable)
            javaSession = connectedSession

            // Race condition check:
            // If the session or project has been stopped/disposed while the Java debugger was initializing,
            // we must clean up the just-connected Java debugger process to avoid a memory/resource leak.
            if (dapSession.isStopped || project.isDisposed) {
                log.info(
                    "DAP session already stopped or project disposed before Java connected. Stopping Java session.",
                )
                if (isTerminating.compareAndSet(false, true)) {
                    terminateJavaSession(connectedSession, javaXSessionRef.get())
                }
                disposeSession(sessionDisposable)
                return
            }

            // Listen to session stopped/deletion so we can clean up the Java debugger tab/process
            // immediately upon close.
            val dapListener =
                object : XDebugSessionListener {
                    override fun sessionStopped() {
                        onJavaSessionChanged(null)
                        // Disposal runs even when another path already won termination, so the
                        // disposable is released whichever side stops first.
                        if (isTerminating.compareAndSet(false, true)) {
                            log.info("DAP session stopped; terminating Java debug session.")
                            terminateJavaSession(connectedSession, javaXSessionRef.get())
                        }
                        disposeSession(sessionDisposable)
                    }
                }
            dapSession.addSessionListener(dapListener)

            // Check once more in case the DAP session stopped before the listener was registered.
            if (dapSession.isStopped) {
                if (isTerminating.compareAndSet(false, true)) {
                    terminateJavaSession(connectedSession, javaXSessionRef.get())
                }
                disposeSession(sessionDisposable)
                return
            }

            if (!showSessionTab) {
                // Headless mode has no Java debugger tab. Resume the JVM by notifying start on the
                // process handler, then detach only after the JDWP side has attached.
                val handler = connectedSession.process?.processHandler
                // Skipped if start was already notified, so the handler is never started twice.
                if (handler != null && !handler.isStartNotified) {
                    log.info("Notifying start on Java process handler to resume JVM execution.")
                    handler.startNotify()
                }
            } else {
                // Create and show the Java debugger tab (which takes over execution) ONLY in UI mode.
                onEdt {
                    showJavaTab(
                        project,
                        dapSession,
                        connectedSession,
                        javaXSessionRef,
                        isTerminating,
                        sessionDisposable,
                        onJavaSessionChanged,
                    )
                }
            }

            val debugProcess = connectedSession.process
            val targetName = connector.displayName

            // Another abort cutpoint before we block:
            if (dapSession.isStopped ||
                project.isDisposed ||
                isTerminating.get() ||
                sessionDisposable.isDisposed
            ) {
                onJavaSessionChanged(null)
                if (isTerminating.compareAndSet(false, true)) {
                    terminateJavaSession(connectedSession, javaXSessionRef.get())
                }
                disposeSession(sessionDisposable)
                return
            }

            // Wait for the JVM to attach; fails if the process detaches first.
            awaitProcessAttached(debugProcess, targetName, sessionDisposable)

            // In UI mode the Java tab owns the JVM from here on. The DAP listener stays
            // registered, and the two listeners dispose sessionDisposable when either side stops.
            if (showSessionTab) {
                return
            }

            // The JVM is resumed and JDWP is attached. Detach and dispose the companion Java session.
            dapSession.removeSessionListener(dapListener)
            // The DAP listener was just removed, so a stop that lands now is only caught by this
            // check.
            if (dapSession.isStopped || project.isDisposed) {
                if (isTerminating.compareAndSet(false, true)) {
                    terminateJavaSession(connectedSession, javaXSessionRef.get())
                }
                disposeSession(sessionDisposable)
                return
            }

            // Losing this race means another path has already claimed termination. Only the
            // disposable is released here.
            if (!isTerminating.compareAndSet(false, true)) {
                disposeSession(sessionDisposable)
                return
            }

            // The detach action owns sessionDisposable and disposes it even if detach throws.
            val detachAction: suspend () -> Unit = {
                try {
                    detachHeadlessJavaSession(connectedSession)
                } finally {
                    disposeSession(sessionDisposable)
                }
            }
            // The scheduler takes ownership of detachAction. The Java session stays alive until it
            // runs, and detachAction disposes sessionDisposable.
            if (scheduleHeadlessDetach != null) {
                scheduleHeadlessDetach(detachAction)
            } else {
                detachAction()
            }
        } catch (e: CancellationException) {
            onJavaSessionChanged(null)
            // A null javaSession means connectJavaDebugger threw before returning, so there is no
            // Java process to terminate.
            if (javaSession != null && isTerminating.compareAndSet(false, true)) {
                terminateJavaSession(javaSession, javaXSessionRef.get())
            }

            disposeSession(sessionDisposable)
            // Cancellation is rethrown untouched and is caught before Throwable, so a cancelled
            // coordination neither notifies the user nor stops the DAP session.
            throw e
        } catch (t: Throwable) {
            log.warn("Failed to attach Java debugger for hybrid session on '${connector.displayName}'", t)
            onJavaSessionChanged(null)
            if (javaSession != null && isTerminating.compareAndSet(false, true)) {
                terminateJavaSession(javaSession, javaXSessionRef.get())
            }
            disposeSession(sessionDisposable)

            // Show a notification to the user if attachment fails
            runCatching {
                // The group may be unregistered and notify may throw. Both are ignored so that t
                // is still the exception rethrown below.
                val notificationGroup =
                    NotificationGroupManager
                        .getInstance()
                        .getNotificationGroup("DAP Hybrid Debugger")
                notificationGroup
                    ?.createNotification(
                        "Hybrid debugging failed",
                        "Could not attach Java debugger to ${connector.displayName}: ${t.message}. Terminating native session.",
                        NotificationType.ERROR,
                    )?.notify(project)
            }

            // Fallback: If Java debugger attachment fails entirely, stop the native debugging session
            withContext(NonCancellable) {
                // NonCancellable lets the DAP stop run even if the calling coroutine is cancelled
                // while the failure is handled.
                onEdt {
                    if (!dapSession.isStopped) {
                        dapSession.stop()
                    }
                }
            }
            throw t
        }
    }

    /**
     * Suspends until [debugProcess] has attached, failing if it detaches first.
     */
    private suspend fun awaitProcessAttached(
        debugProcess: DebugProcessImpl?,
        targetName: String,
        parentDisposable: CheckedDisposable,
    ) {
        // Without a manager thread there is no attach to wait for, and coordination carries on at
        // once.
        if (debugProcess == null || debugProcess.managerThread == null) return

        if (debugProcess.isAttached) {
            return // Already attached
        }

        if (parentDisposable.isDisposed) {
            // Nothing to do
            return
        }

        // completed makes sure the continuation is resumed exactly once, whether by the attach
        // callback, the failure listener or the re-check below.
        suspendCancellableCoroutine { continuation ->
            val completed = AtomicBoolean(false)
            val listener =
                attachFailureListener(
                    debugProcess,
                    targetName,
                    "attach",
                    completed,
                    continuation,
                ) { listener ->
                    debugProcess.removeDebugProcessListener(listener)
                    if (completed.compareAndSet(false, true) && continuation.isActive) {
                        continuation.resume(Unit)
                    }
                }
            // Tying the listener to parentDisposable removes it when the session is disposed, even
            // if no callback ever fires.
            debugProcess.addDebugProcessListener(listener, parentDisposable)

            // Re-check after registration to cover a transition that occurred between
            // the initial check and listener installation.
            if (debugProcess.isAttached) {
                debugProcess.removeDebugProcessListener(listener)
                if (completed.compareAndSet(false, true) && continuation.isActive) {
                    continuation.resume(Unit)
                }
            } else if (debugProcess.isDetached || debugProcess.isDetaching) {
                // The process already detached before the listener was installed;
                // without this check the coroutine could hang.
                debugProcess.removeDebugProcessListener(listener)
                if (completed.compareAndSet(false, true) && continuation.isActive) {
                    continuation.resumeWithException(
                        ExecutionException(
                            "Failed to attach JVM to $targetName: process detached before attach completed",
                        ),
                    )
                }
            }

            // A cancelled wait removes the listener so it cannot resume a dead continuation.
            continuation.invokeOnCancellation {
                debugProcess.removeDebugProcessListener(listener)
            }
        }
    }

    private fun showJavaTab(
        project: Project,
        dapSession: XDebugSession,
        javaSession: DebuggerSession,
        javaXSessionRef: AtomicReference<XDebugSession?>,
        isTerminating: AtomicBoolean,
        sessionDisposable: Disposable,
        onJavaSessionChanged: (XDebugSession?) -> Unit,
    ) {
        // Runs later on the EDT, so a stop or termination may already have happened since the
        // caller's checks.
        if (project.isDisposed || dapSession.isStopped || isTerminating.get()) {
            if (isTerminating.compareAndSet(false, true)) {
                terminateJavaSession(javaSession, javaXSessionRef.get())
            }
            disposeSession(sessionDisposable)
            return
        }

        val sessionName = dapSession.sessionName
        val javaSessionName = formatJdwpSessionName(sessionName)

        val javaXSession =
            XDebuggerManager
                .getInstance(project)
                .newSessionBuilder(
                    object : XDebugProcessStarter() {
                        // Wraps the already connected DebuggerSession instead of launching a new
                        // process.
                        override fun start(session: XDebugSession): XDebugProcess = JavaDebugProcess.create(session, javaSession)
                    },
                ).sessionName(javaSessionName)
                .showTab(true)
                .startSession()
                .session
        javaXSessionRef.set(javaXSession)
        onJavaSessionChanged(javaXSession)

        javaXSession.addSessionListener(
            object : XDebugSessionListener {
                override fun sessionStopped() {
                    onJavaSessionChanged(null)
                    // A stop from the Java tab stops the DAP session. The DAP listener then loses
                    // the compareAndSet and only disposes.
                    if (isTerminating.compareAndSet(false, true)) {
                        log.info("Java debug tab stopped; terminating companion DAP session.")
                        dapSession.stop()
                    }
                    disposeSession(sessionDisposable)
                }
            },
        )

        // Race-condition check: if dapSession or javaXSession was stopped between creation and listener registration,
        // sessionStopped might have already been invoked.
        if (javaXSession.isStopped || dapSession.isStopped || isTerminating.get()) {
            onJavaSessionChanged(null)
            if (isTerminating.compareAndSet(false, true)) {
                log.info("Session was stopped immediately upon startup; terminating counterparts.")
                dapSession.stop()
            }
            // Runs even when the flag was already set. terminateJavaSession does nothing to a
            // javaXSession that is already stopped, apart from its fallback.
            terminateJavaSession(javaSession, javaXSession)
            disposeSession(sessionDisposable)
        }
    }

    private fun terminateJavaSession(
        javaSession: DebuggerSession,
        javaXSession: XDebugSession?,
    ) {
        // Stopping the XDebugSession tears down both the tab and its debug process. The fallback
        // below is for when no live tab session exists.
        if (javaXSession != null && !javaXSession.isStopped) {
            log.info("Stopping Java XDebugSession.")
            javaXSession.stop()
        } else {
            // Fallback: detach or destroy the process handler directly; otherwise stop the debug process.
            val debugProcess = javaSession.process
            val processHandler = debugProcess?.processHandler
            if (processHandler != null && !processHandler.isProcessTerminated && !processHandler.isProcessTerminating) {
                log.info("Detaching/destroying Java process handler.")
                @Suppress("DEPRECATION")
                if (!processHandler.isStartNotified) {
                    processHandler.startNotify()
                }
                if (processHandler.detachIsDefault()) {
                    processHandler.detachProcess()
                } else {
                    processHandler.destroyProcess()
                }
            } else {
                log.info("Stopping Java debug process directly.")
                javaSession.process?.stop(true)
            }

            // With a tab session, the tab's own stop handles disposal. Without one, nothing else
            // disposes the DebuggerSession.
            if (javaXSession == null) {
                // Without a tab session wrapper, dispose the Java session explicitly
                // to avoid leaking resources in headless mode.
                runCatching { javaSession.dispose() }
            }
        }
    }

    private suspend fun detachHeadlessJavaSession(javaSession: DebuggerSession) {
        val debugProcess: DebugProcessImpl = javaSession.process
        // The JVM is already resumed and JDWP attach has completed; detach is only cleanup.
        // Give the manager thread a bounded chance to drain pending commands first.
        awaitManagerThreadIdle(debugProcess)
        val processHandler = debugProcess?.processHandler
        if (processHandler != null && !processHandler.isProcessTerminated && !processHandler.isProcessTerminating) {
            log.info("Detaching headless Java process handler after JVM attach completed.")
            // Detaching keeps the target JVM running; only the debugger connection goes away.
            processHandler.detachProcess()
        } else {
            log.info("Detaching headless Java debug process directly after JVM attach completed.")
            // false asks the debug process not to force termination, matching the detach in the
            // branch above.
            debugProcess?.stop(false)
        }
        val app = runCatching { application }.getOrNull()
        // waitFor blocks, so it is skipped on the EDT. Elsewhere the worst case is about 10 s (two
        // 5 000 ms waits).
        if (app?.isDispatchThread != true) {
            processHandler?.waitFor(HEADLESS_DETACH_TIMEOUT_MS)
            debugProcess?.waitFor(HEADLESS_DETACH_TIMEOUT_MS)
        }
        // Dispose the companion Java session.
        runCatching { javaSession.dispose() }
    }

    private suspend fun awaitManagerThreadIdle(debugProcess: DebugProcessImpl?) {
        val process = debugProcess ?: return
        val managerThread = process.managerThread ?: return
        if (process.isDetached || process.isDetaching) return

        // After 1 000 ms the drain is abandoned and detach proceeds anyway, with withTimeoutOrNull
        // yielding null.
        withTimeoutOrNull(MANAGER_DRAIN_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val command =
                    object : DebuggerCommandImpl(PrioritizedTask.Priority.LOW) {
                        override fun action() {
                            if (continuation.isActive) continuation.resume(Unit)
                        }

                        // Cancellation or rejection (below) also resumes, so the wait never
                        // outlives the manager thread.
                        override fun commandCancelled() {
                            if (continuation.isActive) continuation.resume(Unit)
                        }
                    }
                if (!managerThread.schedule(command) && continuation.isActive) {
                    continuation.resume(Unit)
                }
            }
        }
    }

    /**
     * Disposes [disposable], deferring to the EDT when called from a background thread and ignoring failures.
     */
    private fun disposeSession(disposable: Disposable) {
        val app = runCatching { application }.getOrNull()
        // Without an application, on the EDT, or in unit tests, disposal happens synchronously.
        // Otherwise it is queued to the EDT and happens later.
        if (app == null || app.isDispatchThread || app.isUnitTestMode) {
            runCatching { Disposer.dispose(disposable) }
        } else {
            app.invokeLater { runCatching { Disposer.dispose(disposable) } }
        }
    }

    /**
     * "app-dap" becomes "app-jdwp" and "app" becomes "app-jdwp". Only a trailing "-dap" is
     * removed.
     */
    fun formatJdwpSessionName(dapSessionName: String): String = dapSessionName.removeSuffix("-dap") + "-jdwp"
}
