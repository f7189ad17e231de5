// Stand-in for the host IDE's XFullValueEvaluator: computes the whole text of a long value.
package com.intellij.xdebugger.frame;

public abstract class XFullValueEvaluator {
}
