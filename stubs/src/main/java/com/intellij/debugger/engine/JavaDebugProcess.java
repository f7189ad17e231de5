// Stand-in for the IDE's Java debugger: the XDebugProcess of a Java debugger session shown in a
// debug tab. Starting the tab starts the session's process handler (the JVM is resumed and the
// debug process attaches); stopping the tab ends the Java session, and a Java session that
// detaches by itself (the JVM ended) stops the tab.
package com.intellij.debugger.engine;

import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;

public class JavaDebugProcess extends XDebugProcess {
  private final DebuggerSession myJavaSession;

  private JavaDebugProcess(XDebugSession session, DebuggerSession javaSession) {
    super(session);
    myJavaSession = javaSession;
    javaSession.getProcess().addDebugProcessListener(new DebugProcessListener() {
      @Override
      public void processDetached(DebugProcess process, boolean closedByUser) {
        if (!session.isStopped()) session.stop();
      }
    });
  }

  public static JavaDebugProcess create(XDebugSession session, DebuggerSession javaSession) {
    return new JavaDebugProcess(session, javaSession);
  }

  @Override
  public void sessionInitialized() {
    ProcessHandler handler = getProcessHandler();
    if (!handler.isStartNotified()) handler.startNotify();
  }

  @Override
  public void stop() {
    myJavaSession.dispose();
  }

  @Override
  protected ProcessHandler doGetProcessHandler() {
    return myJavaSession.getProcess().getProcessHandler();
  }

  @Override
  public XDebuggerEditorsProvider getEditorsProvider() {
    return new XDebuggerEditorsProvider() {
      @Override
      public FileType getFileType() {
        return PlainTextFileType.INSTANCE;
      }
    };
  }
}
