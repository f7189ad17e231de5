/*
 * PSI node for a license definition, made of a license child and a map child. Visitor dispatch
 * sends a BlueprintVisitor to visitLicenseDef and other visitors to the superclass, and the two
 * getters find each required child by class.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintLicense;
import com.android.altlang.soong.psi.BlueprintLicenseDef;
import com.android.altlang.soong.psi.BlueprintMap;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintLicenseDefImpl extends BlueprintPsiCompositeElementImpl implements BlueprintLicenseDef {

  public BlueprintLicenseDefImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitLicenseDef(this);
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
  public BlueprintLicense getLicense() {
    return findNotNullChildByClass(BlueprintLicense.class);
  }

}
