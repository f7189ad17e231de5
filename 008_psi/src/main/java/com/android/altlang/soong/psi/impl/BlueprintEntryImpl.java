/*
 * Backs an entry node made of a key and a value expression, both found among direct children by
 * PSI class and both required. Accept prefers the typed visitEntry callback.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintEntry;
import com.android.altlang.soong.psi.BlueprintExpr;
import com.android.altlang.soong.psi.BlueprintKey;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintEntryImpl extends BlueprintPsiCompositeElementImpl implements BlueprintEntry {

  public BlueprintEntryImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitEntry(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof BlueprintVisitor) {
      accept((BlueprintVisitor)visitor);
    } else {
      super.accept(visitor);
    }
  }

  @Override
  @NotNull
  public BlueprintExpr getExpr() {
    // Throws if no expression child exists; when several exist, only the first is returned.
    return findNotNullChildByClass(BlueprintExpr.class);
  }

  @Override
  @NotNull
  public BlueprintKey getKey() {
    // The key is required in the same way and throws when missing.
    return findNotNullChildByClass(BlueprintKey.class);
  }

}
