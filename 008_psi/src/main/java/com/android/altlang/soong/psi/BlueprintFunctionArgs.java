/*
 * A parenthesized argument list, made of required left and right paren nodes around a list of
 * argument nodes, which is annotated not-null.
 */
package com.android.altlang.soong.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface BlueprintFunctionArgs extends BlueprintPsiCompositeElement {

  @NotNull
  List<BlueprintFunctionArg> getFunctionArgList();

  @NotNull
  BlueprintLeftParen getLeftParen();

  @NotNull
  BlueprintRightParen getRightParen();

}
