// Stand-in for the IDE's ASTWrapperPsiElement: the PSI wrapper of one composite AST node.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

/**
 * Wraps one AST node as a PSI element and finds its children by PSI class or by element type; the
 * not-null variants throw IllegalStateException when no child matches.
 */
public class ASTWrapperPsiElement extends ASTDelegatePsiElement {
  private final ASTNode node;

  public ASTWrapperPsiElement(ASTNode node) {
    this.node = node;
  }

  @Override
  public ASTNode getNode() {
    return node;
  }

  /** The first child of the class, leaves included, or null. */
  protected <T> T findChildByClass(Class<T> aClass) {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }

  protected <T> T findNotNullChildByClass(Class<T> aClass) {
    T child = findChildByClass(aClass);
    if (child == null) throw new IllegalStateException(aClass.getSimpleName() + " missing in " + this);
    return child;
  }

  protected PsiElement findChildByType(IElementType type) {
    ASTNode child = node.findChildByType(type);
    return child == null ? null : child.getPsi();
  }

  protected PsiElement findNotNullChildByType(IElementType type) {
    PsiElement child = findChildByType(type);
    if (child == null) throw new IllegalStateException(type + " missing in " + this);
    return child;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + node.getElementType() + ")";
  }
}
