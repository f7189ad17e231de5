// Stand-in for the host IDE's XDropFrameHandler: drops (restarts) a frame.
package com.intellij.xdebugger.frame;

public interface XDropFrameHandler {
}
