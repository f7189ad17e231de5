// Stand-in for the IDE's CommonCodeStyleSettings: a language's code style options (those used).
package com.intellij.psi.codeStyle;

public class CommonCodeStyleSettings {
  /** Whether commenting a line puts a space after the line comment prefix. */
  public boolean LINE_COMMENT_ADD_SPACE = false;
  /** Whether a block comment gets a space inside each delimiter. */
  public boolean BLOCK_COMMENT_ADD_SPACE = false;
}
