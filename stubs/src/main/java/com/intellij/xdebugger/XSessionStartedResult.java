// Stand-in for the host IDE's XSessionStartedResult: what starting a session gives back.
package com.intellij.xdebugger;

public final class XSessionStartedResult {
  private final XDebugSession mySession;

  public XSessionStartedResult(XDebugSession session) {
    mySession = session;
  }

  public XDebugSession getSession() {
    return mySession;
  }
}
