// Stand-in for the host IDE's XExpression: the text of an expression typed by the user.
package com.intellij.xdebugger;

public interface XExpression {
  String getExpression();
}
