// Stand-in for the IDE's PsiBuilder: the token stream (whitespace and comments skipped) and the
// markers a parser sets to shape the tree.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface PsiBuilder {
  /** The current token's type, or null at the end. */
  IElementType getTokenType();

  /** The type of the token steps ahead of the current one, or null past the end. */
  IElementType lookAhead(int steps);

  /** The current token's text, or null at the end. */
  String getTokenText();

  /**
   * The type of the token steps from the current one, counting whitespace and comments too (at the
   * end, -1 is the last token of the text), or null outside the text.
   */
  IElementType rawLookup(int steps);

  /** The start offset of the token that {@link #rawLookup} gives for the same steps. */
  int rawTokenTypeStart(int steps);

  CharSequence getOriginalText();

  void advanceLexer();

  boolean eof();

  Marker mark();

  /** Marks an error, as an empty error element, before the current token. */
  void error(String message);

  ASTNode getTreeBuilt();

  interface Marker {
    /** Closes the node of the given type at the last consumed token. */
    void done(IElementType type);

    /** Closes the node as an error element with the given message. */
    void error(String message);
  }
}
