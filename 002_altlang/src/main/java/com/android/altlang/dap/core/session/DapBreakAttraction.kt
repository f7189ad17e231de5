package com.android.altlang.dap.core.session

import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.RunContentManager
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.execution.ui.layout.impl.RunnerLayoutUiImpl
import com.intellij.openapi.project.Project
import com.intellij.ui.content.Content
import com.intellij.util.application
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.settings.XDebuggerSettingsManager
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities

/**
 * Opens the Frames tab when the DAP server reports a stop and the user enabled Settings →
 * Build, Execution, Deployment → Debugger → Show debugger on breakpoint.
 *
 * Two entry points share [selectFramesContent]:
 * - [attractOnStop] — brings the Debugger/Run window to the front **immediately**, then, on the
 *   first stop only, selects the frames view once the UI is ready and once more after the pending
 *   UI events have been processed.
 * - [selectFramesContent] — picks the frames view.
 *
 * The built-in frames view uses Runner layout tab [UNIFIED_DEBUGGER_VIEW_ID] ("DebuggerView"), with
 * "FrameContent" as a fallback.
 */
internal object DapBreakAttraction {

  /** The Runner layout content key of the unified debugger view. */
  private const val UNIFIED_DEBUGGER_VIEW_ID = "DebuggerView"

  /**
   * Brings the Debugger/Run window to the front. On the first stop of the session (tracked by
   * [firstStopAttracted]) it also selects the frames view once the UI is ready and re-asserts that
   * selection after the event queue has caught up.
   */
  fun attractOnStop(session: XDebugSession, processHandler: ProcessHandler, firstStopAttracted: AtomicBoolean) {
    val project = session.project
    // When the project is disposed, the session has stopped or the setting is off, nothing is
    // brought forward and the first-stop flag stays unset.
    if (project.isDisposed || session.isStopped || !isShowDebuggerOnBreakpoint()) return

    // Bring our Debugger/Run window forward.
    RunContentManager.getInstance(project).toFrontRunContent(DefaultDebugExecutor.getDebugExecutorInstance(), processHandler)

    // Only the first stop selects the frames view.
    if (!firstStopAttracted.compareAndSet(false, true)) return

    // This runs only once the session UI exists. By then the session may have resumed or stopped,
    // so the state is checked again inside. The project.disposed condition drops the runnable if
    // the project goes away first.
    session.runWhenUiReady { ui ->
      application.invokeLater({
        if (isSuspendedAndAlive(project, session, ui)) {
          selectFramesContent(ui)
          // A second selection is queued so the frames view is selected again after the events
          // already pending.
          confirmAfterDelayedStartupAttraction(project, session, ui)
        }
      }, project.disposed)
    }
  }

  /**
   * Selects the built-in frames view content (under [UNIFIED_DEBUGGER_VIEW_ID]).
   *
   * Returns `true` if the frames view was found and selected. Returns `false` — without changing
   * the current selection — if the UI is disposed or the frames content could not be located.
   */
  fun selectFramesContent(ui: RunnerLayoutUi): Boolean {
    if (ui.isDisposed) return false

    // FrameContent is tried only when DebuggerView cannot be found or restored.
    val frameContent = findOrRestoreContent(ui, UNIFIED_DEBUGGER_VIEW_ID)
                       ?: findOrRestoreContent(ui, "FrameContent")
                       ?: return false
    // Content without a manager of its own falls back to the UI's content manager.
    val manager = frameContent.manager ?: ui.contentManager
    // Drop the content from the selection first so that selectAndFocus selects and focuses it anew.
    manager.removeFromSelection(frameContent)
    ui.selectAndFocus(frameContent, /* requestFocus = */ true, /* forced = */ true)
    return true
  }

  /**
   * Finds the content and, if absent, asks the layout to restore it. A missed restore leaves the
   * content absent, which the caller treats as "frames view not present".
   */
  private fun findOrRestoreContent(ui: RunnerLayoutUi, contentId: String): Content? {
    // Only this implementation can restore a closed tab; other UIs just look up existing content.
    if (ui is RunnerLayoutUiImpl) {
      return ui.contentUI.findOrRestoreContentIfNeeded(contentId)
    }
    // Other UIs: findContent is sufficient.
    return ui.findContent(contentId)
  }

  /** Shared tail of the suspend-driven attraction: assert frames again after the frontend queue. */
  private fun confirmAfterDelayedStartupAttraction(project: Project,
                                                          session: XDebugSession,
                                                          ui: RunnerLayoutUi) {
    // The Swing hop lets the events already queued run first. The application invokeLater then
    // adds modality handling and expiry on project disposal.
    SwingUtilities.invokeLater {
      application.invokeLater({
        // Checked again because the session may have resumed or stopped between the two hops.
        if (isSuspendedAndAlive(project, session, ui)) {
          selectFramesContent(ui)
        }
      }, project.disposed)
    }
  }

  /** Whether the session is still alive and paused — the condition for any attraction to fire. */
  private fun isSuspendedAndAlive(project: Project,
                                  session: XDebugSession,
                                  ui: RunnerLayoutUi): Boolean
    = !project.isDisposed && !ui.isDisposed && !session.isStopped && session.isSuspended

  /** Reads the "Show debugger on breakpoint" debugger setting. */
  private fun isShowDebuggerOnBreakpoint(): Boolean
    = XDebuggerSettingsManager.getInstance().generalSettings.isShowDebuggerOnBreakpoint
}
