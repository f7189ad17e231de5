/*
 * Lists the platform's line-breakpoint types other than DapLineBreakpointType, read once from the
 * breakpoint extension point, and exposes a type's class cast as a line-breakpoint handler class.
 */
package com.android.altlang.dap.core.breakpoints

import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

/** Host line-breakpoint types other than [DapLineBreakpointType], looked up once and cached. */
private val cachedHostLineBreakpointTypes: List<XLineBreakpointType<*>> by lazy {
  // Dropping DapLineBreakpointType keeps its canPutAt from calling itself endlessly when it checks
  // that no host type claims the line.
  XBreakpointType.EXTENSION_POINT_NAME.extensionList
    .filterIsInstance<XLineBreakpointType<*>>()
    .filterNot { it is DapLineBreakpointType }
}

fun hostLineBreakpointTypes(): List<XLineBreakpointType<*>> = cachedHostLineBreakpointTypes

@Suppress("UNCHECKED_CAST")
fun XLineBreakpointType<*>.asLineHandlerTypeClass(): Class<out XBreakpointType<XLineBreakpoint<*>, *>> =
  javaClass as Class<out XBreakpointType<XLineBreakpoint<*>, *>>
