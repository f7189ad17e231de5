// Stand-in for the host IDE's EvaluationMode: one expression or a code fragment.
package com.intellij.xdebugger.evaluation;

public enum EvaluationMode { EXPRESSION, CODE_FRAGMENT }
