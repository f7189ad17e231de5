// Stand-in for the IDE's syntax tree nodes: one class for leaves and composites over the file's
// text. PSI is created on first use: composites through the ParserDefinition, leaves as comment,
// whitespace, error or plain leaf elements.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import java.util.ArrayList;
import java.util.List;

/**
 * One class stands for both the IDE's leaf and composite nodes. A node's text is a slice of the
 * file text between its offsets rather than the text of its children, so a composite's text
 * follows setEndOffset, not what was added to it.
 */
public class TreeElement implements ASTNode {
  private final IElementType type;
  private final CharSequence fileText;
  private final ParserDefinition definition;
  private final boolean leaf;
  private final String errorDescription;
  private final int startOffset;
  private int endOffset;
  private TreeElement parent;
  private final List<TreeElement> children = new ArrayList<>();
  private PsiElement psi;

  public TreeElement(IElementType type, boolean leaf, String errorDescription, int startOffset, int endOffset,
                     CharSequence fileText, ParserDefinition definition) {
    this.type = type;
    this.leaf = leaf;
    this.errorDescription = errorDescription;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.fileText = fileText;
    this.definition = definition;
  }

  public void addChild(TreeElement child) {
    child.parent = this;
    children.add(child);
  }

  public void setEndOffset(int endOffset) {
    this.endOffset = endOffset;
  }

  public void setPsi(PsiElement psi) {
    this.psi = psi;
  }

  public boolean isLeaf() {
    return leaf;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  @Override
  public IElementType getElementType() {
    return type;
  }

  @Override
  public String getText() {
    return fileText.subSequence(startOffset, endOffset).toString();
  }

  @Override
  public TextRange getTextRange() {
    return new TextRange(startOffset, endOffset);
  }

  @Override
  public int getStartOffset() {
    return startOffset;
  }

  @Override
  public int getTextLength() {
    return endOffset - startOffset;
  }

  @Override
  public ASTNode getTreeParent() {
    return parent;
  }

  @Override
  public ASTNode getFirstChildNode() {
    return children.isEmpty() ? null : children.get(0);
  }

  @Override
  public ASTNode getTreeNext() {
    return sibling(1);
  }

  private ASTNode sibling(int step) {
    if (parent == null) return null;
    int index = parent.children.indexOf(this) + step;
    return index >= 0 && index < parent.children.size() ? parent.children.get(index) : null;
  }

  @Override
  public ASTNode[] getChildren(TokenSet filter) {
    return children.stream().filter(c -> filter == null || filter.contains(c.type)).toArray(ASTNode[]::new);
  }

  @Override
  public ASTNode findChildByType(IElementType childType) {
    for (TreeElement child : children) {
      if (child.type == childType) return child;
    }
    return null;
  }

  @Override
  public PsiElement getPsi() {
    if (psi == null) {
      if (type == TokenType.ERROR_ELEMENT) {
        psi = new PsiErrorElementImpl(this);
      } else if (!leaf) {
        psi = definition.createElement(this);
      } else if (definition.getCommentTokens().contains(type)) {
        psi = new PsiCommentImpl(this);
      } else if (definition.getWhitespaceTokens().contains(type)) {
        psi = new PsiWhiteSpaceImpl(this);
      } else {
        psi = new LeafPsiElement(this);
      }
    }
    return psi;
  }

  @Override
  public String toString() {
    return (leaf ? "Leaf" : "Composite") + "(" + type + ")";
  }
}
