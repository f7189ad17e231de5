// Stand-in for the host IDE's XBreakpointProperties: the persisted properties of a breakpoint.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.components.PersistentStateComponent;

public abstract class XBreakpointProperties<T> implements PersistentStateComponent<T> {
}
