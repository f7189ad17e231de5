// Stand-in for the IDE's Java debugger: the one thread on which a debug process runs its commands,
// in the order they are scheduled (the thread ends while there are none, and a new one starts).
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.events.DebuggerCommandImpl;
import com.intellij.openapi.diagnostic.Logger;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DebuggerManagerThreadImpl {
  private static final Logger LOG = Logger.getInstance(DebuggerManagerThreadImpl.class);
  private final ThreadPoolExecutor myExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
    Thread thread = new Thread(r, "Java debugger manager thread (stand-in)");
    thread.setDaemon(true);
    return thread;
  });

  DebuggerManagerThreadImpl() {
    myExecutor.allowCoreThreadTimeOut(true);
  }

  /** Queues the command; true once it is queued. */
  public boolean schedule(DebuggerCommandImpl command) {
    myExecutor.execute(() -> {
      try {
        command.run();
      } catch (Exception e) {
        LOG.warn("Debugger command failed", e);
      }
    });
    return true;
  }
}
