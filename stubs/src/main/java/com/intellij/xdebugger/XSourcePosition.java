// Stand-in for the host IDE's XSourcePosition: a line (and offset) in a file.
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;

public interface XSourcePosition {
  /** 0-based. */
  int getLine();

  /** Offset in the file's text, -1 when unknown. */
  int getOffset();

  VirtualFile getFile();
}
