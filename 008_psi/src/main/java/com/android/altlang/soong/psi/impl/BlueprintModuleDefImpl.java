/*
 * PSI node for a module definition, combining a module type with the map of its properties.
 * BlueprintVisitor instances go to visitModuleDef, other visitors to the superclass.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintMap;
import com.android.altlang.soong.psi.BlueprintModuleDef;
import com.android.altlang.soong.psi.BlueprintModuleType;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class BlueprintModuleDefImpl extends BlueprintPsiCompositeElementImpl implements BlueprintModuleDef {

  public BlueprintModuleDefImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitModuleDef(this);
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
  public BlueprintModuleType getModuleType() {
    return findNotNullChildByClass(BlueprintModuleType.class);
  }

}
