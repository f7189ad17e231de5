// Stand-in for the IDE's BracePair: a pair of matching brace token types.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

/**
 * Holds a left and a right brace token type and whether the pair is structural.
 */
public class BracePair {
  private final IElementType leftBrace;
  private final IElementType rightBrace;
  private final boolean structural;

  public BracePair(IElementType leftBrace, IElementType rightBrace, boolean structural) {
    this.leftBrace = leftBrace;
    this.rightBrace = rightBrace;
    this.structural = structural;
  }

  public IElementType getLeftBraceType() {
    return leftBrace;
  }

  public IElementType getRightBraceType() {
    return rightBrace;
  }

  public boolean isStructural() {
    return structural;
  }
}
