/*
 * Gives each Blueprint PSI node type its own visit method that a subclass can override, returning
 * a result of type R. Each default method forwards to visitPsiCompositeElement, which calls the
 * platform's generic visitElement and returns null, so any visit left unoverridden yields null.
 * Node classes reach these methods through their accept(BlueprintVisitor) double dispatch.
 */
package com.android.altlang.soong.psi;

import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * R is the result type; passing this visitor to a node's accept(PsiElementVisitor) still reaches
 * the typed visit method, because each node checks for BlueprintVisitor first.
 */
public class BlueprintVisitor<R> extends PsiElementVisitor {

  /**
   * Override only the node kinds of interest; any visit left as is falls through to
   * visitPsiCompositeElement, so overriding that one method catches every node type listed here.
   */
  public R visitAssignment(@NotNull BlueprintAssignment o) {
    return visitPsiCompositeElement(o);
  }

  public R visitAssignmentPlus(@NotNull BlueprintAssignmentPlus o) {
    return visitPsiCompositeElement(o);
  }

  public R visitBooleanExpr(@NotNull BlueprintBooleanExpr o) {
    return visitPsiCompositeElement(o);
  }

  public R visitEntry(@NotNull BlueprintEntry o) {
    return visitPsiCompositeElement(o);
  }

  public R visitExpr(@NotNull BlueprintExpr o) {
    return visitPsiCompositeElement(o);
  }

  public R visitExprTail(@NotNull BlueprintExprTail o) {
    return visitPsiCompositeElement(o);
  }

  public R visitFunctionArg(@NotNull BlueprintFunctionArg o) {
    return visitPsiCompositeElement(o);
  }

  public R visitFunctionArgs(@NotNull BlueprintFunctionArgs o) {
    return visitPsiCompositeElement(o);
  }

  public R visitFunctionCallExpr(@NotNull BlueprintFunctionCallExpr o) {
    return visitPsiCompositeElement(o);
  }

  public R visitIdentifierExpr(@NotNull BlueprintIdentifierExpr o) {
    return visitPsiCompositeElement(o);
  }

  public R visitIntegerExpr(@NotNull BlueprintIntegerExpr o) {
    return visitPsiCompositeElement(o);
  }

  public R visitKey(@NotNull BlueprintKey o) {
    return visitPsiCompositeElement(o);
  }

  public R visitLicenseDef(@NotNull BlueprintLicenseDef o) {
    return visitPsiCompositeElement(o);
  }

  public R visitList(@NotNull BlueprintList o) {
    return visitPsiCompositeElement(o);
  }

  public R visitMap(@NotNull BlueprintMap o) {
    return visitPsiCompositeElement(o);
  }

  public R visitModuleDef(@NotNull BlueprintModuleDef o) {
    return visitPsiCompositeElement(o);
  }

  public R visitModuleType(@NotNull BlueprintModuleType o) {
    return visitPsiCompositeElement(o);
  }

  public R visitNamedArgument(@NotNull BlueprintNamedArgument o) {
    return visitPsiCompositeElement(o);
  }

  public R visitPackageDef(@NotNull BlueprintPackageDef o) {
    return visitPsiCompositeElement(o);
  }

  public R visitPlusExprTail(@NotNull BlueprintPlusExprTail o) {
    return visitPsiCompositeElement(o);
  }

  public R visitPrimary(@NotNull BlueprintPrimary o) {
    return visitPsiCompositeElement(o);
  }

  public R visitStringExpr(@NotNull BlueprintStringExpr o) {
    return visitPsiCompositeElement(o);
  }

  public R visitTopLevel(@NotNull BlueprintTopLevel o) {
    return visitPsiCompositeElement(o);
  }

  public R visitTupleExpr(@NotNull BlueprintTupleExpr o) {
    return visitPsiCompositeElement(o);
  }

  /**
   * Token-like nodes such as operators, keywords and brackets are also composite elements here, so
   * they share the same fallback as expression nodes.
   */
  public R visitBoolean(@NotNull BlueprintBoolean o) {
    return visitPsiCompositeElement(o);
  }

  public R visitEquals(@NotNull BlueprintEquals o) {
    return visitPsiCompositeElement(o);
  }

  public R visitLeftBrace(@NotNull BlueprintLeftBrace o) {
    return visitPsiCompositeElement(o);
  }

  public R visitLeftBracket(@NotNull BlueprintLeftBracket o) {
    return visitPsiCompositeElement(o);
  }

  public R visitLeftParen(@NotNull BlueprintLeftParen o) {
    return visitPsiCompositeElement(o);
  }

  public R visitLicense(@NotNull BlueprintLicense o) {
    return visitPsiCompositeElement(o);
  }

  public R visitPackage(@NotNull BlueprintPackage o) {
    return visitPsiCompositeElement(o);
  }

  public R visitPlus(@NotNull BlueprintPlus o) {
    return visitPsiCompositeElement(o);
  }

  public R visitPlusEquals(@NotNull BlueprintPlusEquals o) {
    return visitPsiCompositeElement(o);
  }

  public R visitRightBrace(@NotNull BlueprintRightBrace o) {
    return visitPsiCompositeElement(o);
  }

  public R visitRightBracket(@NotNull BlueprintRightBracket o) {
    return visitPsiCompositeElement(o);
  }

  public R visitRightParen(@NotNull BlueprintRightParen o) {
    return visitPsiCompositeElement(o);
  }

  /**
   * Shared fallback for every visit method: it calls the platform visitElement so a subclass
   * overriding that still sees each node, then returns null because no typed result exists at this
   * level. Callers using R must therefore handle null for node kinds they did not override.
   */
  public R visitPsiCompositeElement(@NotNull BlueprintPsiCompositeElement o) {
    visitElement(o);
    return null;
  }

}
