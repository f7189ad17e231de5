// Stand-in for the debugger UI's trees and dialogs: nodes, containers and callbacks that record what
// the debug process hands them (frames, values, children pages, evaluation results, errors), so a
// run can show and a test can check what the IDE would display. Each waits for its answer.
package standin.xdebugger

import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.frame.XValueGroup
import com.intellij.xdebugger.frame.XValueModifier
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.impl.evaluate.XEvaluationOrigin
import com.intellij.xdebugger.impl.ui.tree.nodes.XEvaluationCallbackWithOrigin
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.Icon

private const val TIMEOUT_SECONDS = 20L

/** The children of a node as the variables tree receives them, page by page. */
class RecordingCompositeNode : XCompositeNode {
  val values = mutableListOf<Pair<String, XValue>>()
  val groups = mutableListOf<XValueGroup>()
  @Volatile var error: String? = null
  @Volatile var remaining: Int = 0
  @Volatile private var showMore: Runnable? = null
  @Volatile private var page = CompletableFuture<Unit>()

  @Synchronized
  override fun addChildren(children: XValueChildrenList, last: Boolean) {
    for (i in 0 until children.size()) values += children.getName(i) to children.getValue(i)
    groups += children.topGroups
    if (last) page.complete(Unit)
  }

  override fun tooManyChildren(remaining: Int, addNextChildren: Runnable) {
    this.remaining = remaining
    showMore = addNextChildren
    page.complete(Unit)
  }

  override fun setErrorMessage(errorMessage: String) {
    error = errorMessage
    page.complete(Unit)
  }

  override fun isObsolete(): Boolean = false

  /** Waits for the page asked for to come (or for an error). */
  fun await(): RecordingCompositeNode = apply { page.get(TIMEOUT_SECONDS, TimeUnit.SECONDS) }

  /** Clicks "show more": fetches the next page; false when there is none. */
  fun showMore(): Boolean {
    val next = showMore ?: return false
    showMore = null
    remaining = 0
    page = CompletableFuture()
    next.run()
    await()
    return true
  }

  companion object {
    /** The first page of [container]'s children. */
    fun of(container: XValueContainer): RecordingCompositeNode =
      RecordingCompositeNode().also { container.computeChildren(it) }.await()
  }
}

/** A value's presentation as the tree shows it. */
class RecordingValueNode : XValueNode {
  @Volatile var type: String? = null
  @Volatile var value: String? = null
  @Volatile var hasChildren = false
  private val presented = CompletableFuture<Unit>()

  override fun setPresentation(icon: Icon?, type: String?, value: String, hasChildren: Boolean) {
    this.type = type
    this.value = value
    this.hasChildren = hasChildren
    presented.complete(Unit)
  }

  override fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator) {
  }

  override fun toString(): String = (type?.let { "($it) " } ?: "") + value + if (hasChildren) " {...}" else ""

  companion object {
    fun of(value: XValue): RecordingValueNode =
      RecordingValueNode().also { value.computePresentation(it, XValuePlace.TREE); it.presented.get(TIMEOUT_SECONDS, TimeUnit.SECONDS) }
  }
}

/** The answer to an evaluation asked for from [origin] (hover, evaluate dialog, watches). */
class RecordingEvaluationCallback(private val origin: XEvaluationOrigin) : XEvaluationCallbackWithOrigin {
  private val answer = CompletableFuture<Result<XValue>>()

  override fun getOrigin(): XEvaluationOrigin = origin

  override fun evaluated(result: XValue) {
    answer.complete(Result.success(result))
  }

  override fun errorOccurred(errorMessage: String) {
    answer.complete(Result.failure(IllegalStateException(errorMessage)))
  }

  fun await(): Result<XValue> = answer.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)

  companion object {
    fun evaluate(evaluator: XDebuggerEvaluator, expression: String, origin: XEvaluationOrigin): Result<XValue> =
      RecordingEvaluationCallback(origin).also { evaluator.evaluate(expression, it, null) }.await()
  }
}

/** The frames of a stack, as the frames list receives them. */
class RecordingFrameContainer : XExecutionStack.XStackFrameContainer {
  val frames = mutableListOf<XStackFrame>()
  private val done = CompletableFuture<Unit>()

  @Synchronized
  override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) {
    frames += stackFrames
    if (last) done.complete(Unit)
  }

  override fun errorOccurred(errorMessage: String) {
    done.complete(Unit)
  }

  companion object {
    /** The whole stack: the top frame, then the others. */
    fun of(stack: XExecutionStack): List<XStackFrame> {
      val container = RecordingFrameContainer()
      stack.computeStackFrames(1, container)
      container.done.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
      return listOfNotNull(stack.topFrame) + container.frames
    }
  }
}

/** The text a frame's presentation writes. */
class RecordingTextContainer : ColoredTextContainer {
  private val text = StringBuilder()

  override fun append(fragment: String, attributes: SimpleTextAttributes) {
    text.append(fragment)
  }

  override fun toString(): String = text.toString()

  companion object {
    fun of(frame: XStackFrame): String = RecordingTextContainer().also { frame.customizePresentation(it) }.toString()
  }
}

/** Sets a value as the tree's "Set Value" does; null on success, else the error shown. */
fun setValue(modifier: XValueModifier, text: String): String? {
  val outcome = CompletableFuture<String?>()
  modifier.setValue(XExpression { text }, object : XValueModifier.XModificationCallback {
    override fun valueModified() {
      outcome.complete(null)
    }

    override fun errorOccurred(errorMessage: String) {
      outcome.complete(errorMessage)
    }
  })
  return outcome.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
}
