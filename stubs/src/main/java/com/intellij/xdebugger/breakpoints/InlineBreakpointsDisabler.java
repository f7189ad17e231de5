// Stand-in for the host IDE's InlineBreakpointsDisabler, registered as
// `com.intellij.xdebugger.inlineBreakpointsDisabler`: turns the inline (column) breakpoint UI off
// for a file.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.VirtualFile;

public interface InlineBreakpointsDisabler {
  ExtensionPointName<InlineBreakpointsDisabler> EP =
    ExtensionPointName.create("com.intellij.xdebugger.inlineBreakpointsDisabler");

  boolean areInlineBreakpointsDisabled(VirtualFile virtualFile);
}
