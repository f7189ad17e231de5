// Stand-in for the host IDE's XDebuggerEditorsProvider: the file type and documents of the
// expression editors (evaluate dialog, watches, breakpoint conditions).
package com.intellij.xdebugger.evaluation;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;

public abstract class XDebuggerEditorsProvider {
  public abstract FileType getFileType();

  public Document createDocument(Project project, XExpression expression, XSourcePosition sourcePosition, EvaluationMode mode) {
    return null;
  }
}
