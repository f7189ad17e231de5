/*
 * Defines the element-type constants for the Blueprint parse tree and a factory that turns tree
 * nodes into typed PSI objects. Thirty-six constants name composite node kinds, and each is
 * matched by exactly one branch in Factory.createElement, which wraps the node in the matching
 * Impl class. Eleven more constants name leaf tokens such as punctuation, literals and comments,
 * and none of them has a factory branch. A node tagged with a composite constant can be handed to
 * createElement, which reads the tag back and picks the wrapper by reference comparison. Because
 * of this, the same shared constant instance must be used both when a node is tagged and when it
 * is matched.
 */
package com.android.altlang.soong.psi;

import com.android.altlang.soong.psi.impl.BlueprintAssignmentImpl;
import com.android.altlang.soong.psi.impl.BlueprintAssignmentPlusImpl;
import com.android.altlang.soong.psi.impl.BlueprintBooleanExprImpl;
import com.android.altlang.soong.psi.impl.BlueprintBooleanImpl;
import com.android.altlang.soong.psi.impl.BlueprintEntryImpl;
import com.android.altlang.soong.psi.impl.BlueprintEqualsImpl;
import com.android.altlang.soong.psi.impl.BlueprintExprImpl;
import com.android.altlang.soong.psi.impl.BlueprintExprTailImpl;
import com.android.altlang.soong.psi.impl.BlueprintFunctionArgImpl;
import com.android.altlang.soong.psi.impl.BlueprintFunctionArgsImpl;
import com.android.altlang.soong.psi.impl.BlueprintFunctionCallExprImpl;
import com.android.altlang.soong.psi.impl.BlueprintIdentifierExprImpl;
import com.android.altlang.soong.psi.impl.BlueprintIntegerExprImpl;
import com.android.altlang.soong.psi.impl.BlueprintKeyImpl;
import com.android.altlang.soong.psi.impl.BlueprintLeftBraceImpl;
import com.android.altlang.soong.psi.impl.BlueprintLeftBracketImpl;
import com.android.altlang.soong.psi.impl.BlueprintLeftParenImpl;
import com.android.altlang.soong.psi.impl.BlueprintLicenseDefImpl;
import com.android.altlang.soong.psi.impl.BlueprintLicenseImpl;
import com.android.altlang.soong.psi.impl.BlueprintListImpl;
import com.android.altlang.soong.psi.impl.BlueprintMapImpl;
import com.android.altlang.soong.psi.impl.BlueprintModuleDefImpl;
import com.android.altlang.soong.psi.impl.BlueprintModuleTypeImpl;
import com.android.altlang.soong.psi.impl.BlueprintNamedArgumentImpl;
import com.android.altlang.soong.psi.impl.BlueprintPackageDefImpl;
import com.android.altlang.soong.psi.impl.BlueprintPackageImpl;
import com.android.altlang.soong.psi.impl.BlueprintPlusEqualsImpl;
import com.android.altlang.soong.psi.impl.BlueprintPlusExprTailImpl;
import com.android.altlang.soong.psi.impl.BlueprintPlusImpl;
import com.android.altlang.soong.psi.impl.BlueprintPrimaryImpl;
import com.android.altlang.soong.psi.impl.BlueprintRightBraceImpl;
import com.android.altlang.soong.psi.impl.BlueprintRightBracketImpl;
import com.android.altlang.soong.psi.impl.BlueprintRightParenImpl;
import com.android.altlang.soong.psi.impl.BlueprintStringExprImpl;
import com.android.altlang.soong.psi.impl.BlueprintTopLevelImpl;
import com.android.altlang.soong.psi.impl.BlueprintTupleExprImpl;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

/**
 * Interface fields are implicitly public, static and final, so each constant is created once when
 * the interface initializes and is then shared by every user. The == tests in Factory depend on
 * that single identity.
 */
public interface BlueprintTokenTypes {
  /**
   * These are the composite node types, and each name string repeats its constant name. Every one
   * of these thirty-six constants has exactly one branch in Factory.createElement. A constant
   * added here without a matching branch makes createElement throw for nodes that carry it.
   */
  public static final IElementType BP_ASSIGNMENT = new BlueprintElementType("BP_ASSIGNMENT");
  public static final IElementType BP_ASSIGNMENT_PLUS = new BlueprintElementType("BP_ASSIGNMENT_PLUS");
  public static final IElementType BP_BOOLEAN = new BlueprintElementType("BP_BOOLEAN");
  public static final IElementType BP_BOOLEAN_EXPR = new BlueprintElementType("BP_BOOLEAN_EXPR");
  public static final IElementType BP_ENTRY = new BlueprintElementType("BP_ENTRY");
  public static final IElementType BP_EQUALS = new BlueprintElementType("BP_EQUALS");
  public static final IElementType BP_EXPR = new BlueprintElementType("BP_EXPR");
  public static final IElementType BP_EXPR_TAIL = new BlueprintElementType("BP_EXPR_TAIL");
  public static final IElementType BP_FUNCTION_ARG = new BlueprintElementType("BP_FUNCTION_ARG");
  public static final IElementType BP_FUNCTION_ARGS = new BlueprintElementType("BP_FUNCTION_ARGS");
  public static final IElementType BP_FUNCTION_CALL_EXPR = new BlueprintElementType("BP_FUNCTION_CALL_EXPR");
  public static final IElementType BP_IDENTIFIER_EXPR = new BlueprintElementType("BP_IDENTIFIER_EXPR");
  public static final IElementType BP_INTEGER_EXPR = new BlueprintElementType("BP_INTEGER_EXPR");
  public static final IElementType BP_KEY = new BlueprintElementType("BP_KEY");
  public static final IElementType BP_LEFT_BRACE = new BlueprintElementType("BP_LEFT_BRACE");
  public static final IElementType BP_LEFT_BRACKET = new BlueprintElementType("BP_LEFT_BRACKET");
  public static final IElementType BP_LEFT_PAREN = new BlueprintElementType("BP_LEFT_PAREN");
  public static final IElementType BP_LICENSE = new BlueprintElementType("BP_LICENSE");
  public static final IElementType BP_LICENSE_DEF = new BlueprintElementType("BP_LICENSE_DEF");
  public static final IElementType BP_LIST = new BlueprintElementType("BP_LIST");
  public static final IElementType BP_MAP = new BlueprintElementType("BP_MAP");
  public static final IElementType BP_MODULE_DEF = new BlueprintElementType("BP_MODULE_DEF");
  public static final IElementType BP_MODULE_TYPE = new BlueprintElementType("BP_MODULE_TYPE");
  public static final IElementType BP_NAMED_ARGUMENT = new BlueprintElementType("BP_NAMED_ARGUMENT");
  public static final IElementType BP_PACKAGE = new BlueprintElementType("BP_PACKAGE");
  public static final IElementType BP_PACKAGE_DEF = new BlueprintElementType("BP_PACKAGE_DEF");
  public static final IElementType BP_PLUS = new BlueprintElementType("BP_PLUS");
  public static final IElementType BP_PLUS_EQUALS = new BlueprintElementType("BP_PLUS_EQUALS");
  public static final IElementType BP_PLUS_EXPR_TAIL = new BlueprintElementType("BP_PLUS_EXPR_TAIL");
  public static final IElementType BP_PRIMARY = new BlueprintElementType("BP_PRIMARY");
  public static final IElementType BP_RIGHT_BRACE = new BlueprintElementType("BP_RIGHT_BRACE");
  public static final IElementType BP_RIGHT_BRACKET = new BlueprintElementType("BP_RIGHT_BRACKET");
  public static final IElementType BP_RIGHT_PAREN = new BlueprintElementType("BP_RIGHT_PAREN");
  public static final IElementType BP_STRING_EXPR = new BlueprintElementType("BP_STRING_EXPR");
  public static final IElementType BP_TOP_LEVEL = new BlueprintElementType("BP_TOP_LEVEL");
  public static final IElementType BP_TUPLE_EXPR = new BlueprintElementType("BP_TUPLE_EXPR");

  /**
   * These are leaf token types, and their name strings are the literal text or a lowercase kind
   * label rather than the constant name. None of these eleven constants appears in
   * Factory.createElement, so a node carrying one of them must not be passed there, or the call
   * throws.
   */
  public static final IElementType BP_AT = new BlueprintElementType("@");
  public static final IElementType BP_BLOCK_COMMENT = new BlueprintElementType("block_comment");
  public static final IElementType BP_COLON = new BlueprintElementType(":");
  public static final IElementType BP_COMMA = new BlueprintElementType(",");
  public static final IElementType BP_FALSE = new BlueprintElementType("false");
  public static final IElementType BP_IDENTIFIER = new BlueprintElementType("identifier");
  public static final IElementType BP_INTEGER = new BlueprintElementType("integer");
  public static final IElementType BP_LINE_COMMENT = new BlueprintElementType("line_comment");
  public static final IElementType BP_SKIP = new BlueprintElementType("skip");
  public static final IElementType BP_STRING = new BlueprintElementType("string");
  public static final IElementType BP_TRUE = new BlueprintElementType("true");

  /**
   * Factory holds no state. As a class nested in an interface it is implicitly public and static,
   * so callers reach it as BlueprintTokenTypes.Factory.createElement(node) without creating an
   * instance.
   */
  class Factory {
    /**
     * Builds the typed PSI wrapper for a composite node by walking an if-else chain of identity
     * checks against the constants above. At the first match it constructs the corresponding Impl
     * class around that same node and returns it. Each call creates a new wrapper object, even for
     * a node that was already wrapped before.
     */
    public static PsiElement createElement(ASTNode node) {
      // The type is read once and reused for every comparison below. A null node fails here with a
      // NullPointerException before any branch runs.
      IElementType type = node.getElementType();
      // Reference equality is enough because each constant is a distinct, shared instance created
      // by its own new expression. At most one constant can be identical to type, so the order of
      // the branches never changes the result. The order only affects how many comparisons a
      // lookup costs.
      if (type == BP_ASSIGNMENT) {
        return new BlueprintAssignmentImpl(node);
      }
      else if (type == BP_ASSIGNMENT_PLUS) {
        return new BlueprintAssignmentPlusImpl(node);
      }
      else if (type == BP_BOOLEAN) {
        return new BlueprintBooleanImpl(node);
      }
      else if (type == BP_BOOLEAN_EXPR) {
        return new BlueprintBooleanExprImpl(node);
      }
      else if (type == BP_ENTRY) {
        return new BlueprintEntryImpl(node);
      }
      else if (type == BP_EQUALS) {
        return new BlueprintEqualsImpl(node);
      }
      else if (type == BP_EXPR) {
        return new BlueprintExprImpl(node);
      }
      else if (type == BP_EXPR_TAIL) {
        return new BlueprintExprTailImpl(node);
      }
      else if (type == BP_FUNCTION_ARG) {
        return new BlueprintFunctionArgImpl(node);
      }
      else if (type == BP_FUNCTION_ARGS) {
        return new BlueprintFunctionArgsImpl(node);
      }
      else if (type == BP_FUNCTION_CALL_EXPR) {
        return new BlueprintFunctionCallExprImpl(node);
      }
      else if (type == BP_IDENTIFIER_EXPR) {
        return new BlueprintIdentifierExprImpl(node);
      }
      else if (type == BP_INTEGER_EXPR) {
        return new BlueprintIntegerExprImpl(node);
      }
      else if (type == BP_KEY) {
        return new BlueprintKeyImpl(node);
      }
      else if (type == BP_LEFT_BRACE) {
        return new BlueprintLeftBraceImpl(node);
      }
      else if (type == BP_LEFT_BRACKET) {
        return new BlueprintLeftBracketImpl(node);
      }
      else if (type == BP_LEFT_PAREN) {
        return new BlueprintLeftParenImpl(node);
      }
      else if (type == BP_LICENSE) {
        return new BlueprintLicenseImpl(node);
      }
      else if (type == BP_LICENSE_DEF) {
        return new BlueprintLicenseDefImpl(node);
      }
      else if (type == BP_LIST) {
        return new BlueprintListImpl(node);
      }
      else if (type == BP_MAP) {
        // For example, a node tagged BP_MAP fails the twenty earlier tests and reaches this
        // twenty-first branch, which returns a new BlueprintMapImpl built on that node.
        return new BlueprintMapImpl(node);
      }
      else if (type == BP_MODULE_DEF) {
        return new BlueprintModuleDefImpl(node);
      }
      else if (type == BP_MODULE_TYPE) {
        return new BlueprintModuleTypeImpl(node);
      }
      else if (type == BP_NAMED_ARGUMENT) {
        return new BlueprintNamedArgumentImpl(node);
      }
      else if (type == BP_PACKAGE) {
        return new BlueprintPackageImpl(node);
      }
      else if (type == BP_PACKAGE_DEF) {
        return new BlueprintPackageDefImpl(node);
      }
      else if (type == BP_PLUS) {
        return new BlueprintPlusImpl(node);
      }
      else if (type == BP_PLUS_EQUALS) {
        return new BlueprintPlusEqualsImpl(node);
      }
      else if (type == BP_PLUS_EXPR_TAIL) {
        return new BlueprintPlusExprTailImpl(node);
      }
      else if (type == BP_PRIMARY) {
        return new BlueprintPrimaryImpl(node);
      }
      else if (type == BP_RIGHT_BRACE) {
        return new BlueprintRightBraceImpl(node);
      }
      else if (type == BP_RIGHT_BRACKET) {
        return new BlueprintRightBracketImpl(node);
      }
      else if (type == BP_RIGHT_PAREN) {
        return new BlueprintRightParenImpl(node);
      }
      else if (type == BP_STRING_EXPR) {
        return new BlueprintStringExprImpl(node);
      }
      else if (type == BP_TOP_LEVEL) {
        return new BlueprintTopLevelImpl(node);
      }
      else if (type == BP_TUPLE_EXPR) {
        // BP_TUPLE_EXPR is the last of the thirty-six branches. A type that matches none of them
        // falls through to the throw below.
        return new BlueprintTupleExprImpl(node);
      }
      // This is reached for any token type from the second group, for element types not declared
      // in this interface, or for a null type, which prints as "null" in the message.
      // AssertionError is an Error rather than an Exception, so catch blocks for Exception do not
      // intercept it.
      throw new AssertionError("Unknown element type: " + type);
    }
  }
}
