// Stand-in for the IDE's PsiErrorElementImpl: the PSI of a syntax error, with its message.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.psi.PsiErrorElement;

public class PsiErrorElementImpl extends ASTWrapperPsiElement implements PsiErrorElement {
  public PsiErrorElementImpl(TreeElement node) {
    super(node);
  }

  @Override
  public String getErrorDescription() {
    return ((TreeElement)getNode()).getErrorDescription();
  }

  @Override
  public String toString() {
    return "PsiErrorElement:" + getErrorDescription();
  }
}
