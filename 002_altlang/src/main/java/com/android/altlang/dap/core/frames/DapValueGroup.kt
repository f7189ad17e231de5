package com.android.altlang.dap.core.frames

import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.session.DapSessionScope
import com.android.altlang.dap.core.session.ext.DapValueTreeServices
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueGroup

import org.eclipse.lsp4j.debug.Scope

/**
 * Tree group for one DAP scope of a frame. Expensive scopes are not expanded automatically.
 *
 * The scope's variables are loaded through the local [paging] helper, which pages the DAP
 * `variables` request based on the scope's named and indexed variable counts.
 */
class DapValueGroup(
    private val client: DapClient,
    private val sessionScope: DapSessionScope,
    private val scope: Scope,
    private val framePosition: XSourcePosition?,
    private val valueTree: DapValueTreeServices = DapValueTreeServices.EMPTY,
    private val setExpression: DapSetExpressionSupport = DapSetExpressionSupport.DISABLED,
) : XValueGroup(scope.name ?: "<scope>") {
    /**
     * There is one paging helper per group, reused each time the group is expanded.
     */
    private val paging = DapVariablePaging(sessionScope, client)

    /**
     * Expensive scopes stay collapsed, so their variables are fetched only when the user expands
     * them.
     */
    override fun isAutoExpand(): Boolean = !scope.isExpensive

    override fun computeChildren(node: XCompositeNode) {
        // The same reference is passed to every child as its scope reference.
        val ref = scope.variablesReference
        // The total comes from both the named and indexed counts, and it drives how the variables
        // request is paged.
        val total = DapVariablePaging.childCount(scope.namedVariables, scope.indexedVariables)
        // The format spec is read on every expansion, so a format change applies the next time
        // children are computed.
        paging.populate(
            node, variablesReference = ref, totalCount = total, format = valueTree.format.format()
        ) { variable ->
            DapValue.fromVariable(
                client,
                sessionScope,
                variable,
                parentVariablesReference = ref,
                editable = true,
                framePosition = framePosition,
                valueTreeServices = valueTree,
                setExpression = setExpression
            )
        }
    }
}
