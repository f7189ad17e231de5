// Stand-in for the host IDE's XValueModifier: sets a new value typed by the user.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XExpression;

public abstract class XValueModifier {
  public void setValue(XExpression expression, XModificationCallback callback) {
  }

  public String getInitialValueEditorText() {
    return null;
  }

  public interface XModificationCallback {
    void valueModified();

    void errorOccurred(String errorMessage);
  }
}
