// Stand-in for the host IDE's XBreakpointType: a kind of breakpoint, registered as
// `com.intellij.xdebugger.breakpointType`.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.ui.XBreakpointCustomPropertiesPanel;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import javax.swing.Icon;
import javax.swing.JComponent;

public abstract class XBreakpointType<B extends XBreakpoint<P>, P extends XBreakpointProperties> {
  public static final ExtensionPointName<XBreakpointType<?, ?>> EXTENSION_POINT_NAME =
    ExtensionPointName.create("com.intellij.xdebugger.breakpointType");

  private final String myId;
  private final String myTitle;

  protected XBreakpointType(String id, String title) {
    myId = id;
    myTitle = title;
  }

  public final String getId() {
    return myId;
  }

  public String getTitle() {
    return myTitle;
  }

  public P createProperties() {
    return null;
  }

  public abstract String getDisplayText(B breakpoint);

  public boolean isAddBreakpointButtonVisible() {
    return false;
  }

  public B addBreakpoint(Project project, JComponent parentComponent) {
    return null;
  }

  public XDebuggerEditorsProvider getEditorsProvider(B breakpoint, Project project) {
    return null;
  }

  public XBreakpointCustomPropertiesPanel<B> createCustomPropertiesPanel(Project project) {
    return null;
  }

  /**
   * The icon getters give null in this stub, while the IDE's XBreakpointType gives its standard
   * breakpoint icons.
   */
  public Icon getEnabledIcon() {
    return null;
  }

  public Icon getDisabledIcon() {
    return null;
  }

  public Icon getMutedEnabledIcon() {
    return null;
  }

  public Icon getMutedDisabledIcon() {
    return null;
  }

  public Icon getSuspendNoneIcon() {
    return null;
  }

  public Icon getInactiveDependentIcon() {
    return null;
  }

  @Override
  public String toString() {
    return myId;
  }
}
