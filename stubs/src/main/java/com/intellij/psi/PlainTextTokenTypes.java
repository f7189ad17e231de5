// Stand-in for the IDE's PlainTextTokenTypes: the token type of plain text.
package com.intellij.psi;

import com.intellij.psi.tree.IElementType;

public interface PlainTextTokenTypes {
  IElementType PLAIN_TEXT = new IElementType("PLAIN_TEXT", null);
}
