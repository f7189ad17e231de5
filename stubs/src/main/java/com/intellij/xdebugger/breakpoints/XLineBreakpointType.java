// Stand-in for the host IDE's XLineBreakpointType: a kind of breakpoint put on lines, with the
// variants offered for a line that has several places to stop.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.ui.XBreakpointCustomPropertiesPanel;
import java.util.List;
import javax.swing.Icon;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public abstract class XLineBreakpointType<P extends XBreakpointProperties> extends XBreakpointType<XLineBreakpoint<P>, P> {
  protected XLineBreakpointType(String id, String title) {
    super(id, title);
  }

  public boolean canPutAt(VirtualFile file, int line, Project project) {
    return false;
  }

  public abstract P createBreakpointProperties(VirtualFile file, int line);

  @Override
  public String getDisplayText(XLineBreakpoint<P> breakpoint) {
    return breakpoint.getPresentableFilePath() + ":" + (breakpoint.getLine() + 1);
  }

  public XBreakpointCustomPropertiesPanel<XLineBreakpoint<P>> createCustomRightPropertiesPanel(Project project) {
    return null;
  }

  public TextRange getHighlightRange(XLineBreakpoint<P> breakpoint) {
    return null;
  }

  public Promise<List<XLineBreakpointVariant>> computeVariantsAsync(Project project, XSourcePosition position) {
    return Promises.resolvedPromise(List.of());
  }

  /** One place on a line where a breakpoint of this type can go. */
  public abstract static class XLineBreakpointVariant {
    protected XLineBreakpointVariant(XLineBreakpointType<?> type) {
    }

    public abstract String getText();

    public abstract Icon getIcon();

    public abstract TextRange getHighlightRange();

    public abstract XBreakpointProperties createProperties();
  }
}
