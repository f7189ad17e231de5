/*
 * Implements the composite Blueprint PSI interface by wrapping an AST node through
 * ASTWrapperPsiElement.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintPsiCompositeElement;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

public class BlueprintPsiCompositeElementImpl extends ASTWrapperPsiElement
  implements BlueprintPsiCompositeElement {
  /**
   * Passes the node straight to the base class, which keeps it.
   */
  public BlueprintPsiCompositeElementImpl(ASTNode node) {
    super(node);
  }
}
