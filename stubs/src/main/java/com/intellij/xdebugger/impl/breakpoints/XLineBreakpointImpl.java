// Stand-in for the host IDE's line breakpoint: a breakpoint at a 0-based line of a file URL.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XLineBreakpoint;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;

public class XLineBreakpointImpl<P extends XBreakpointProperties> extends XBreakpointBase<P> implements XLineBreakpoint<P> {
  private final String myFileUrl;
  private final int myLine;

  /**
   * The temporary flag is dropped here, so this stub's breakpoint is never removed after a hit,
   * unlike the platform's temporary line breakpoint.
   */
  XLineBreakpointImpl(XBreakpointManagerImpl manager, XLineBreakpointType<P> type, String fileUrl, int line, P properties, boolean temporary) {
    super(manager, type, properties);
    myFileUrl = fileUrl;
    myLine = line;
  }

  @Override
  @SuppressWarnings("unchecked")
  public XLineBreakpointType<P> getType() {
    return (XLineBreakpointType<P>) super.getType();
  }

  @Override
  public int getLine() {
    return myLine;
  }

  @Override
  public String getFileUrl() {
    return myFileUrl;
  }

  @Override
  public String getPresentableFilePath() {
    return VirtualFileManager.extractPath(myFileUrl);
  }

  @Override
  public XSourcePosition getSourcePosition() {
    VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(myFileUrl);
    return XDebuggerUtil.getInstance().createPosition(file, myLine);
  }
}
