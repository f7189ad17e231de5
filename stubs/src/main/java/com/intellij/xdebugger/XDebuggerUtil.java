// Stand-in for the host IDE's XDebuggerUtil: source positions and expressions.
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.impl.XSourcePositionImpl;

public class XDebuggerUtil {
  private static final XDebuggerUtil INSTANCE = new XDebuggerUtil();

  /**
   * Static instance here; the IDE fetches it as an application service.
   */
  public static XDebuggerUtil getInstance() {
    return INSTANCE;
  }

  public XSourcePosition createPosition(VirtualFile file, int line) {
    return createPosition(file, line, 0);
  }

  public XSourcePosition createPosition(VirtualFile file, int line, int column) {
    return file == null || line < 0 ? null : XSourcePositionImpl.create(file, line, column);
  }

  public XExpression createExpression(String text) {
    return () -> text;
  }
}
