// Stand-in for the IDE's FoldingDescriptor: one foldable range and the node it belongs to.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;

public class FoldingDescriptor {
  public static final FoldingDescriptor[] EMPTY_ARRAY = new FoldingDescriptor[0];

  private final ASTNode element;
  private final TextRange range;

  public FoldingDescriptor(ASTNode node, TextRange range) {
    this.element = node;
    this.range = range;
  }

  public ASTNode getElement() {
    return element;
  }

  public TextRange getRange() {
    return range;
  }
}
