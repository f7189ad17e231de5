// Stand-in for the host IDE's XEvaluationOrigin: where an evaluation was asked from.
package com.intellij.xdebugger.impl.evaluate;

public enum XEvaluationOrigin { EDITOR, DIALOG, WATCH, UNSPECIFIED }
