package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapErrors
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Coroutine scope owned by a DAP session: a [SupervisorJob]-rooted [scope] with an
 * uncaught-exception handler (a [DapErrors.isDisconnection] or an exception after the scope
 * is no longer active logs at debug; anything else warns), and [dispose] cancelling the tree
 * with a `CancellationException` tagged with [sessionName].
 */
class DapSessionScope(
  private val sessionName: String,
  parentContext: CoroutineContext = EmptyCoroutineContext,
) : Disposable {

  private val log = Logger.getInstance(DapSessionScope::class.java)

  /**
   * The handler reads scope, which is declared below; this is fine because it only runs once a
   * coroutine launched in the built scope fails, after initialization.
   */
  private val handler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, t ->
    if (scope.isActive && !DapErrors.isDisconnection(t)) {
      log.warn("Uncaught coroutine exception in DAP session '$sessionName'", t)
    } else {
      // A cancelled scope or a dropped adapter connection makes failures expected, so they stay
      // out of warnings.
      log.debug("Uncaught coroutine exception in DAP session '$sessionName' during shutdown: ${t.message}")
    }
  }

  /** Supervisor scope for this session, parented to the job of the given context; cancelled by [dispose]. */
  val scope = CoroutineScope(
    SupervisorJob(parentContext[Job]) + handler + Dispatchers.Default + parentContext.minusKey(Job)
  )

  /** Cancels [scope] and all its children. */
  override fun dispose() {
    // Cancelling with a CancellationException is a normal cancellation, so it reaches no handler.
    scope.cancel(CancellationException("DAP session '$sessionName' disposed"))
  }
}
