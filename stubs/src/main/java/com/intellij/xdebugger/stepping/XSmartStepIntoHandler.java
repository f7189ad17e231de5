// Stand-in for the host IDE's XSmartStepIntoHandler: picks which call on a line to step into.
package com.intellij.xdebugger.stepping;

public abstract class XSmartStepIntoHandler<Variant> {
}
