/*
 * Presents one adapter variable or evaluation result as a node in the IDE's value tree. The icon
 * depends on whether the declared type name, trimmed of a trailing ` const`, is in
 * PRIMITIVE_TYPES. The node can be expanded only when variablesReference is positive. Children are
 * loaded by DapVariablePaging and built with fromVariable. Each child takes this value's
 * variablesReference as its parent container and inherits editable, framePosition, the value-tree
 * services and the set-expression support. An edit runs on the session's coroutine scope and
 * replaces the shown text with the text the adapter answers.
 */
package com.android.altlang.dap.core.frames

import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapErrors
import com.android.altlang.dap.core.session.DapSessionScope
import com.android.altlang.dap.core.session.ext.DapTreeValue
import com.android.altlang.dap.core.session.ext.DapValueTreeServices
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XValueModifier
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.debug.SetExpressionArguments
import org.eclipse.lsp4j.debug.SetVariableArguments
import org.eclipse.lsp4j.debug.Variable

/**
 * A DAP variable or evaluation result in the value tree. Its children are fetched through
 * [DapVariablePaging] from [variablesReference]; a new value is set with `setExpression` where
 * the adapter supports it and the value has an [evaluateName], else with `setVariable` in its
 * parent container.
 */
class DapValue(
    private val dapClient: DapClient,
    private val sessionScope: DapSessionScope,
    name: String,
    apparentValue: String,
    private val apparentTypeName: String?,
    private val variablesReference: Int,
    private val namedVariables: Int,
    private val editable: Boolean,
    private val valueTree: DapValueTreeServices,
    private val setExpressionSupport: DapSetExpressionSupport,
    private val evaluateName: String?,
    private val indexedVariables: Int = 0,
    override val parentVariablesReference: Int = 0,
    private val framePosition: XSourcePosition? = null,
) : XNamedValue(name), DapTreeValue {

    @Volatile var value: String = apparentValue
        private set

    override val valueTreeServices: DapValueTreeServices get() = valueTree

    override fun getEvaluationExpression(): String? = evaluateName

    override fun computePresentation(node: XValueNode, place: XValuePlace) {
        // E.g. "UInt8 const" becomes "uint8 const", then "uint8", which is in the set; "const int"
        // keeps its prefix and fails; a null type name gives null, which is never in the set.
        val primitive = apparentTypeName?.lowercase()?.removeSuffix(" const")?.trim() in PRIMITIVE_TYPES
        val icon = if (primitive) AllIcons.Debugger.Db_primitive else AllIcons.Debugger.Value
        // The last argument offers expansion only for a positive variablesReference; 0 means the
        // value has no children.
        node.setPresentation(icon, apparentTypeName, value, variablesReference > 0)
        // A full-value view is offered only when the value has an evaluateName and the services
        // return an evaluator; it evaluates in the frame id carried by setExpressionSupport.
        evaluateName?.let { valueTree.fullValue.fullValueEvaluator(dapClient, it, setExpressionSupport.frameId) }
            ?.let { node.setFullValueEvaluator(it) }
    }

    override fun computeChildren(node: XCompositeNode) {
        // A new paging helper for each expansion. The total count combines named and indexed
        // children, and the display format comes from the value-tree services at the moment of
        // expansion.
        DapVariablePaging(sessionScope, dapClient).populate(
            node,
            variablesReference = variablesReference,
            totalCount = DapVariablePaging.childCount(namedVariables, indexedVariables),
            format = valueTree.format.format(),
        ) { variable ->
            fromVariable(dapClient, sessionScope, variable, variablesReference, editable = editable, framePosition, valueTree, setExpressionSupport)
        }
    }

    /**
     * A value made non-editable has no modifier, so the IDE offers no way to edit it.
     */
    override fun getModifier(): XValueModifier? = if (!editable) null else object : XValueModifier() {
        // After an edit this is the adapter's answer, not the text the user typed.
        override fun getInitialValueEditorText(): String = value

        override fun setValue(expression: XExpression, callback: XModificationCallback) {
            sessionScope.scope.launch {
                try {
                    // setExpression is used only when the adapter supports it and the value has an
                    // evaluateName; otherwise setVariable names the value in its parent container.
                    // When the answer has no value, the typed text is shown instead.
                    value = if (setExpressionSupport.isSupported && evaluateName != null) {
                        dapClient.setExpression(SetExpressionArguments().also {
                            it.expression = evaluateName
                            it.value = expression.expression
                            it.frameId = setExpressionSupport.frameId
                        }).value
                    } else {
                        dapClient.setVariable(SetVariableArguments().also {
                            // Defaults to 0 when whoever built this value gave no parent
                            // container.
                            it.variablesReference = parentVariablesReference
                            it.name = name
                            it.value = expression.expression
                        }).value
                    } ?: expression.expression
                    // Runs only after value has been replaced, so the refreshed node shows the new
                    // text.
                    withContext(Dispatchers.EDT) { callback.valueModified() }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the session scope is not reported as a failed
                    // edit.
                    throw e
                } catch (e: Exception) {
                    // The failure is turned into one line for the user before the switch to the
                    // EDT.
                    val message = DapErrors.toUserMessage(e)
                    withContext(Dispatchers.EDT) { callback.errorOccurred(message) }
                }
            }
        }
    }

    /**
     * In fromVariable a missing name or value becomes an empty string, and missing named or
     * indexed counts become 0.
     */
    companion object {
        /**
         * The value of [variable], a child of the container [parentVariablesReference]. With
         * [editable] the value can be edited: through `setExpression` when [setExpression]
         * allows it, else through `setVariable` in its container.
         */
        fun fromVariable(
            client: DapClient,
            sessionScope: DapSessionScope,
            variable: Variable,
            parentVariablesReference: Int,
            editable: Boolean,
            framePosition: XSourcePosition?,
            valueTreeServices: DapValueTreeServices,
            setExpression: DapSetExpressionSupport,
        ): DapValue = DapValue(
            dapClient = client,
            sessionScope = sessionScope,
            name = variable.name ?: "",
            apparentValue = variable.value ?: "",
            apparentTypeName = variable.type,
            variablesReference = variable.variablesReference,
            namedVariables = variable.namedVariables ?: 0,
            editable = editable,
            valueTree = valueTreeServices,
            setExpressionSupport = setExpression,
            evaluateName = variable.evaluateName,
            indexedVariables = variable.indexedVariables ?: 0,
            parentVariablesReference = parentVariablesReference,
            framePosition = framePosition,
        )
    }
}

/**
 * Declared type names that are treated as primitive values.
 */
internal val PRIMITIVE_TYPES = setOf(
    // Plain scalar types.
    "int", "integer", "long", "short", "byte", "char", "character", "bool", "boolean",
    "float", "double",
    // Sized integer and float types.
    "uint", "uint8", "uint16", "uint32", "uint64",
    "int8", "int16", "int32", "int64",
    "float32", "float64",
    // Strings.
    "string"
)
