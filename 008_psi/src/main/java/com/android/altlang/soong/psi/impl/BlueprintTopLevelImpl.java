/*
 * Wraps one top-level statement of a Blueprint file. Its getters each look for a different kind of
 * direct child: plain or additive assignment, function call, license, module or package
 * definition. Callers find out which kind the statement holds by testing the getters for null.
 * Visitors are dispatched as in the other node classes.
 */
package com.android.altlang.soong.psi.impl;

import com.android.altlang.soong.psi.BlueprintAssignment;
import com.android.altlang.soong.psi.BlueprintAssignmentPlus;
import com.android.altlang.soong.psi.BlueprintFunctionCallExpr;
import com.android.altlang.soong.psi.BlueprintLicenseDef;
import com.android.altlang.soong.psi.BlueprintModuleDef;
import com.android.altlang.soong.psi.BlueprintPackageDef;
import com.android.altlang.soong.psi.BlueprintTopLevel;
import com.android.altlang.soong.psi.BlueprintVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BlueprintTopLevelImpl extends BlueprintPsiCompositeElementImpl implements BlueprintTopLevel {

  public BlueprintTopLevelImpl(ASTNode node) {
    super(node);
  }

  public <R> R accept(@NotNull BlueprintVisitor<R> visitor) {
    return visitor.visitTopLevel(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // A Blueprint visitor gets the typed visitTopLevel callback. Any other visitor goes to the
    // base handling.
    if (visitor instanceof BlueprintVisitor) {
      accept((BlueprintVisitor)visitor);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  @Nullable
  public BlueprintAssignment getAssignment() {
    // Each getter returns the first direct child of the requested class, or null when this
    // statement holds no such child. Nothing here checks how many of the getters return non-null.
    return findChildByClass(BlueprintAssignment.class);
  }

  @Override
  @Nullable
  public BlueprintAssignmentPlus getAssignmentPlus() {
    // Used for the additive assignment form, which is kept apart from the plain assignment found
    // above.
    return findChildByClass(BlueprintAssignmentPlus.class);
  }

  @Override
  @Nullable
  public BlueprintFunctionCallExpr getFunctionCallExpr() {
    return findChildByClass(BlueprintFunctionCallExpr.class);
  }

  @Override
  @Nullable
  public BlueprintLicenseDef getLicenseDef() {
    return findChildByClass(BlueprintLicenseDef.class);
  }

  @Override
  @Nullable
  public BlueprintModuleDef getModuleDef() {
    return findChildByClass(BlueprintModuleDef.class);
  }

  @Override
  @Nullable
  public BlueprintPackageDef getPackageDef() {
    // As with the other getters, a null result only means no direct child of this class exists
    // under this node.
    return findChildByClass(BlueprintPackageDef.class);
  }

}
