// Stand-in for the IDE's ASTDelegatePsiElement: a PSI element answering every tree query from its
// AST node. There is no editor in the stand-in, so navigate() only reports what it would open.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.TreeElement;
import java.util.ArrayList;
import java.util.List;

public abstract class ASTDelegatePsiElement implements NavigatablePsiElement {
  @Override
  public abstract ASTNode getNode();

  private static PsiElement psi(ASTNode node) {
    return node == null ? null : node.getPsi();
  }

  @Override
  public Project getProject() {
    return getContainingFile().getProject();
  }

  @Override
  public Language getLanguage() {
    return getNode().getElementType().getLanguage();
  }

  @Override
  public PsiElement getParent() {
    return psi(getNode().getTreeParent());
  }

  @Override
  public PsiElement[] getChildren() {
    List<PsiElement> result = new ArrayList<>();
    for (ASTNode child : getNode().getChildren(null)) {
      if (!((TreeElement)child).isLeaf()) result.add(child.getPsi());
    }
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public PsiElement getFirstChild() {
    return psi(getNode().getFirstChildNode());
  }

  @Override
  public PsiElement getNextSibling() {
    return psi(getNode().getTreeNext());
  }

  @Override
  public PsiFile getContainingFile() {
    ASTNode node = getNode();
    while (node.getTreeParent() != null) node = node.getTreeParent();
    return (PsiFile)node.getPsi();
  }

  @Override
  public TextRange getTextRange() {
    return getNode().getTextRange();
  }

  @Override
  public int getTextLength() {
    return getNode().getTextLength();
  }

  @Override
  public int getTextOffset() {
    return getNode().getStartOffset();
  }

  @Override
  public String getText() {
    return getNode().getText();
  }

  @Override
  public PsiElement findElementAt(int offset) {
    ASTNode node = getNode();
    int absolute = node.getStartOffset() + offset;
    if (offset < 0 || offset >= node.getTextLength()) return null;
    while (node.getFirstChildNode() != null) {
      ASTNode child = node.getFirstChildNode();
      while (child != null && !child.getTextRange().contains(absolute)) child = child.getTreeNext();
      if (child == null) break;
      node = child;
    }
    return node.getPsi();
  }

  @Override
  public boolean isValid() {
    // Always true here; the IDE checks that the element's file and tree are still valid.
    return true;
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public void navigate(boolean requestFocus) {
    System.out.println("navigate: " + getContainingFile().getName() + " at offset " + getTextOffset());
  }

  @Override
  public boolean canNavigate() {
    return true;
  }

  @Override
  public boolean canNavigateToSource() {
    return true;
  }
}
