package com.android.altlang.dap.core.frames

import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapErrors
import com.android.altlang.dap.core.evaluation.DapEvaluator
import com.android.altlang.dap.core.session.DapSessionScope
import com.android.altlang.dap.core.session.ext.DapValueTreeServices
import com.intellij.openapi.application.EDT
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.StackFrame

/**
 * One DAP stack frame. Its children are one [DapValueGroup] per scope the adapter reports for it;
 * expressions are evaluated in it through a [DapEvaluator].
 *
 * @property raw the adapter's frame.
 * @param position the frame's place in the IDE's files, null when it has none here.
 */
class DapStackFrame(
    private val client: DapClient,
    private val sessionScope: DapSessionScope,
    val raw: StackFrame,
    private val position: XSourcePosition?,
    private val valueTree: DapValueTreeServices = DapValueTreeServices.EMPTY,
    private val setExpressionSupported: Boolean = false,
) : XStackFrame() {

    val dapFrameId: Int get() = raw.id

    override fun getSourcePosition(): XSourcePosition? = position

    override fun getEvaluator(): XDebuggerEvaluator =
        DapEvaluator(client, sessionScope, dapFrameId, valueTree, setExpressionSupported)

    override fun computeChildren(node: XCompositeNode) {
        sessionScope.scope.launch {
            try {
                val scopes = client.scopes(ScopesArguments().apply { frameId = dapFrameId }).scopes ?: emptyArray()
                val groups = XValueChildrenList()
                val setExpression = DapSetExpressionSupport(setExpressionSupported, dapFrameId)
                scopes.forEach { groups.addTopGroup(DapValueGroup(client, sessionScope, it, position, valueTree, setExpression)) }
                withContext(Dispatchers.EDT) { if (!node.isObsolete) node.addChildren(groups, true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val message = DapErrors.toUserMessage(e)
                withContext(Dispatchers.EDT) { if (!node.isObsolete) node.setErrorMessage(message) }
            }
        }
    }

    /** The function name, then where it is: the file and 1-based line, or the adapter's source name. */
    override fun customizePresentation(component: ColoredTextContainer) {
        component.append(raw.name ?: "<unknown>", SimpleTextAttributes.REGULAR_ATTRIBUTES)
        val place = position?.let { "${it.file.name}:${it.line + 1}" } ?: raw.source?.name
        if (place != null) component.append(" $place", SimpleTextAttributes.GRAY_ATTRIBUTES)
    }
}
