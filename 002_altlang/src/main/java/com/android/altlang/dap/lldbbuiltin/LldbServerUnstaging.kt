/*
 * Holds the application-wide coroutine scope that unstageInBackground launches its closes on.
 */
package com.android.altlang.dap.lldbbuiltin

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.APP)
internal class LldbServerUnstaging(val scope: CoroutineScope)
