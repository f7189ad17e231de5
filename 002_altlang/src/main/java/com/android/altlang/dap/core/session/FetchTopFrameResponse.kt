/*
 * Fetches a stack trace for one thread from the given client, limited to its innermost frame.
 */
package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapClient
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StackTraceResponse

/**
 * startFrame 0 with levels 1 asks the adapter for at most one frame.
 */
internal suspend fun fetchTopFrameResponse(client: DapClient, threadId: Int): StackTraceResponse =
    client.stackTrace(StackTraceArguments().apply { this.threadId = threadId; startFrame = 0; levels = 1 })
