package com.android.altlang.dap.core.evaluation

import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapErrors
import com.android.altlang.dap.core.frames.DapSetExpressionSupport
import com.android.altlang.dap.core.frames.DapValue
import com.android.altlang.dap.core.session.DapSessionScope
import com.android.altlang.dap.core.session.ext.DapValueTreeServices
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.ExpressionInfo
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.impl.evaluate.XEvaluationOrigin
import com.intellij.xdebugger.impl.ui.tree.nodes.XEvaluationCallbackWithOrigin
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * The DAP [XDebuggerEvaluator] implementation.
 *
 * Expression extraction:
 * - [getExpressionRangeAtOffset] extracts the expression at a document offset
 * - [getExpressionInfoAtOffsetAsync] performs the extraction in a background read action
 *
 * The extraction logic lives in [DapHoverExpressionExtractor].
 */
internal class DapEvaluator(
    private val client: DapClient,
    private val sessionScope: DapSessionScope,
    private val frameId: Int,
    private val valueTree: DapValueTreeServices = DapValueTreeServices.EMPTY,
    private val setExpressionSupported: Boolean = false,
) : XDebuggerEvaluator() {

  private val log = logger<DapEvaluator>()

  /**
   * Returns the expression range at [offset] in the given document.
   */
  override fun getExpressionRangeAtOffset(
      project: Project,
      document: Document,
      offset: Int,
      sideEffectsAllowed: Boolean,
  ): TextRange? = DapHoverExpressionExtractor.extract(
      document.immutableCharSequence,
      offset,
      highlighterFor(project, document),
  )

  /**
   * Computes the [ExpressionInfo] at [offset] on a background dispatcher, reading the
   * document inside a read action. The promise resolves to null when no expression is
   * found or the job fails.
   */
  override fun getExpressionInfoAtOffsetAsync(
      project: Project,
      document: Document,
      offset: Int,
      sideEffectsAllowed: Boolean,
  ): Promise<ExpressionInfo?> {
    val promise = AsyncPromise<ExpressionInfo?>()
    val job = sessionScope.scope.launch(Dispatchers.Default) {
      // Only the snapshot and the highlighter lookup need the read lock. The extraction below runs
      // on the immutable text outside it.
      val (text, highlighter) =
          readAction { document.immutableCharSequence to highlighterFor(project, document) }
      val extractedRange = DapHoverExpressionExtractor.extract(text, offset, highlighter)
      promise.setResult(extractedRange?.let(::ExpressionInfo))
    }
    // Covers a job that is cancelled or fails before it sets a result, so callers never wait on an
    // unresolved promise. The isDone check keeps an already extracted range from being replaced by
    // null.
    job.invokeOnCompletion { cause ->
      if (cause != null && !promise.isDone) {
        promise.setResult(null)
      }
    }
    return promise
  }

  /**
   * Best-effort lookup of a [SyntaxHighlighter] for the document's file type. Returns null
   * when no virtual file exists (in-memory documents), the file type has no syntax
   * highlighter, or the highlighter lookup throws.
   */
  private fun highlighterFor(project: Project, document: Document): SyntaxHighlighter? {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return null
    // Any failure from the lookup yields null, and extraction then proceeds without a highlighter.
    return runCatching {
      SyntaxHighlighterFactory.getSyntaxHighlighter(file.fileType, project, file)
    }.getOrNull()
  }

  // region XDebuggerEvaluator.evaluate

  /**
   * Evaluates [expression] in the current frame, selecting the DAP evaluate context
   * (`"hover"` vs `"watch"`) based on the [XEvaluationCallbackWithOrigin] origin.
   * The DAP `evaluate` request is launched on the session scope.
   */
  override fun evaluate(
      expression: String,
      callback: XEvaluationCallback,
      expressionPosition: XSourcePosition?,
  ) {
    val origin = XEvaluationCallbackWithOrigin.getOrigin(callback)
    // Only editor-originated requests are sent as "hover". Every other origin, including none at
    // all, is sent as "watch".
    val context = if (origin == XEvaluationOrigin.EDITOR) "hover" else "watch"
    evaluate(expression, callback, context)
  }

  private fun evaluate(
      expression: String,
      callback: XEvaluationCallback,
      context: String,
  ) {
    sessionScope.scope.launch {
      try {
        val result = client.evaluate(
          EvaluateArguments().apply {
            this.expression = expression
            // Qualified because EvaluateArguments has its own frameId property, which would shadow
            // the evaluator's inside apply.
            this.frameId = this@DapEvaluator.frameId
            this.context = context
            // The request uses the value tree's current display format, so evaluated values match
            // the variables view.
            this.format = valueTree.format.format()
          },
        )
        // A null result becomes an empty string so the value node always has text to show.
        val debugValue = DapValue(
            dapClient = client,
            sessionScope = sessionScope,
            name = expression,
            apparentValue = result.result ?: "",
            apparentTypeName = result.type,
            variablesReference = result.variablesReference,
            namedVariables = 0,
            editable = setExpressionSupported,
            valueTree = valueTree,
            setExpressionSupport = DapSetExpressionSupport(setExpressionSupported, frameId),
            evaluateName = expression,
        )
        // The XDebugger callbacks are invoked on the EDT, in both the success and error paths.
        withContext(Dispatchers.EDT) { callback.evaluated(debugValue) }
      } catch (e: CancellationException) {
        // Rethrow so the cancellation propagates to the session scope.
        throw e
      } catch (e: Exception) {
        // The raw exception is logged at debug level only. The user sees the message from
        // DapErrors.
        log.debug("evaluate('$expression') failed", e)
        val errorMessage = DapErrors.toUserMessage(e)
        withContext(Dispatchers.EDT) { callback.errorOccurred(errorMessage) }
      }
    }
  }

  // endregion
}
