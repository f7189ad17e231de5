package com.android.altlang.dap.core.frames

import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapErrors
import com.android.altlang.dap.core.session.DapSessionScope
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XValueChildrenList
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.debug.ValueFormat
import org.eclipse.lsp4j.debug.Variable
import org.eclipse.lsp4j.debug.VariablesArguments

/**
 * Populates an [XCompositeNode] with DAP children, paging with `start`/`count` once a node
 * declares more children than [PAGE_SIZE]. Each page after the first is requested through
 * [XCompositeNode.tooManyChildren] ("Show More"), continuing from the offset after the last
 * fetched page.
 */
internal class DapVariablePaging(
    private val sessionScope: DapSessionScope,
    private val client: DapClient,
) {
    private val log: Logger = Logger.getInstance(DapVariablePaging::class.java)

    fun populate(
        node: XCompositeNode,
        variablesReference: Int,
        totalCount: Int,
        format: ValueFormat?,
        toChild: (Variable) -> XNamedValue,
    ) {
        // A non-positive reference has no children to fetch, so the node is completed empty
        // without calling the adapter.
        if (variablesReference <= 0) {
            node.addChildren(XValueChildrenList.EMPTY, true)
            return
        }
        fetchFrom(0, node, variablesReference, totalCount, format, toChild)
    }

    private fun fetchFrom(
        offset: Int,
        node: XCompositeNode,
        variablesReference: Int,
        totalCount: Int,
        format: ValueFormat?,
        toChild: (Variable) -> XNamedValue,
    ) {
        // Below or at PAGE_SIZE no start/count is sent, so the adapter returns every child in one
        // response.
        val paged = totalCount > PAGE_SIZE
        sessionScope.scope.launch {
            try {
                val response =
                    client.variables(
                        VariablesArguments().apply {
                            this.variablesReference = variablesReference
                            this.format = format
                            if (paged) {
                                start = offset
                                // Requests at most one page and never past the declared total;
                                // with totalCount 250 and offset 200 this asks for 50.
                                count = min(PAGE_SIZE, totalCount - offset)
                            }
                        },
                    )
                // A null list counts as an empty page, which also ends paging.
                val variables = response.variables ?: emptyArray()
                val children = XValueChildrenList(variables.size)
                for (variable in variables) {
                    children.add(toChild(variable))
                }
                val nextOffset = offset + variables.size
                // An empty page ends paging even if the declared total says otherwise, so a server
                // that overstates the count still terminates.
                val hasMore = paged && variables.isNotEmpty() && nextOffset < totalCount
                // Node updates are made on the EDT.
                withContext(Dispatchers.EDT) {
                    // The node may have been collapsed or discarded while the request was in
                    // flight; an obsolete node is left untouched.
                    if (node.isObsolete) return@withContext
                    node.addChildren(children, !hasMore)
                    if (hasMore) {
                        // Shows the remaining count; with totalCount 250 after the first page,
                        // nextOffset is 100 and 150 remain.
                        node.tooManyChildren((totalCount - nextOffset).coerceAtLeast(0)) {
                            // Each "Show More" launches a new request starting right after the
                            // children already added.
                            fetchFrom(nextOffset, node, variablesReference, totalCount, format, toChild)
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so the catch-all below does not swallow coroutine cancellation.
                throw cancelled
            } catch (e: Exception) {
                // A failure during teardown (scope cancelled, node already obsolete, or adapter
                // disconnected) is expected when the debug session ends; log it quietly instead of
                // showing an error on the node.
                if (!sessionScope.scope.isActive || node.isObsolete || DapErrors.isDisconnection(e)) {
                    log.debug("Variables fetch for reference $variablesReference abandoned during teardown: ${e.message}")
                    return@launch
                }
                log.warn("Failed to fetch DAP variables for reference $variablesReference", e)
                val message = DapErrors.toUserMessage(e)
                withContext(Dispatchers.EDT) {
                    if (!node.isObsolete) node.setErrorMessage(message)
                }
            }
        }
    }

    companion object {
        /** Maximum children requested per `variables` page. */
        const val PAGE_SIZE = 100

        /**
         * The adapter-declared total for a lazily-expanded composite, saturating to [Int.MAX_VALUE]
         * so a huge `namedVariables + indexedVariables` cannot overflow and read as zero/negative.
         * Negative declared counts are clamped to zero first.
         */
        fun childCount(
            namedVariables: Int?,
            indexedVariables: Int?,
        ): Int =
            ((namedVariables ?: 0).coerceAtLeast(0).toLong() +
                (indexedVariables ?: 0).coerceAtLeast(0))
                .coerceAtMost(Int.MAX_VALUE.toLong())
                .toInt()
    }
}
