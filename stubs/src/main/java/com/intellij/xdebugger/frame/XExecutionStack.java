// Stand-in for the host IDE's XExecutionStack: one thread's stack, its top frame known at once and
// the rest computed on demand into a container.
package com.intellij.xdebugger.frame;

import com.intellij.openapi.editor.markup.GutterIconRenderer;
import java.util.List;
import javax.swing.Icon;

public abstract class XExecutionStack {
  private final String myDisplayName;

  protected XExecutionStack(String displayName) {
    this(displayName, null);
  }

  protected XExecutionStack(String displayName, Icon icon) {
    myDisplayName = displayName;
  }

  public final String getDisplayName() {
    return myDisplayName;
  }

  public abstract XStackFrame getTopFrame();

  public abstract void computeStackFrames(int firstFrameIndex, XStackFrameContainer container);

  public GutterIconRenderer getExecutionLineIconRenderer() {
    return null;
  }

  /** Receives the frames of a stack, page by page. */
  public interface XStackFrameContainer {
    void addStackFrames(List<? extends XStackFrame> stackFrames, boolean last);

    void errorOccurred(String errorMessage);
  }
}
