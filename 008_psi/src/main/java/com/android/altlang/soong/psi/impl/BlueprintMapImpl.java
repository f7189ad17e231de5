/*
 * PSI node for a braced Blueprint map: a left brace, its entries and a right brace. A
 * BlueprintVisitor is routed to visitMap and any other visitor to the superclass, and each getter
 * finds its children by class.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintEntry;
import com.android.altlang.soong.psi.BlueprintLeftBrace;
import com.android.altlang.soong.psi.BlueprintMap;
import com.android.altlang.soong.psi.BlueprintRightBrace;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BlueprintMapImpl extends BlueprintPsiCompositeElementImpl implements BlueprintMap {

  public BlueprintMapImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitMap(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof BlueprintVisitor) {
      accept((BlueprintVisitor)visitor);
    } else {
      super.accept(visitor);
    }
  }

  /**
   * Returns the direct BlueprintEntry children in source order, so entries of a map nested inside
   * a value are not included; a map with no entries yields an empty list rather than null.
   */
  @Override
  @NotNull
  public List<BlueprintEntry> getEntryList() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, BlueprintEntry.class);
  }

  @Override
  @NotNull
  public BlueprintLeftBrace getLeftBrace() {
    return findNotNullChildByClass(BlueprintLeftBrace.class);
  }

  @Override
  @NotNull
  public BlueprintRightBrace getRightBrace() {
    return findNotNullChildByClass(BlueprintRightBrace.class);
  }

}
