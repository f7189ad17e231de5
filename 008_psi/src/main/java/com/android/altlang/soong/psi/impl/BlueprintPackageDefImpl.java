/*
 * PSI node for a package definition, made of a package child and a map child. A BlueprintVisitor
 * reaches visitPackageDef through the typed accept, and other visitors go to the superclass.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintMap;
import com.android.altlang.soong.psi.BlueprintPackage;
import com.android.altlang.soong.psi.BlueprintPackageDef;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintPackageDefImpl extends BlueprintPsiCompositeElementImpl implements BlueprintPackageDef {

  public BlueprintPackageDefImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitPackageDef(this);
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
  public BlueprintMap getMap() {
    return findNotNullChildByClass(BlueprintMap.class);
  }

  @Override
  @NotNull
  public BlueprintPackage getPackage() {
    return findNotNullChildByClass(BlueprintPackage.class);
  }

}
