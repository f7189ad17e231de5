/*
 * Defines the node types of the Blueprint syntax tree and a factory that turns tree nodes into PSI
 * elements. Thirty-six composite types, one per grammar construct, are BlueprintElementType
 * instances, and eleven leaf token types are plain IElementType instances. The parser tags AST
 * nodes with these constants, and Factory.createElement later reads a node's type back and picks
 * the matching Impl wrapper. Type matching is by object identity, so every caller must use these
 * exact constants rather than building equal-looking types of its own.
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
 * Fields in an interface are implicitly public, static and final, so each constant below is
 * created once when the interface is first initialized. That single shared instance is what makes
 * the == checks in Factory reliable.
 */
public interface BlueprintTokenTypes {

  /**
   * Composite types run from here through BP_TUPLE_EXPR in alphabetical order, and Factory tests
   * them in that same order. Adding a type here without a matching branch in Factory makes
   * createElement throw for nodes of that type.
   */
  IElementType BP_ASSIGNMENT = new BlueprintElementType("BP_ASSIGNMENT");

  IElementType BP_ASSIGNMENT_PLUS = new BlueprintElementType("BP_ASSIGNMENT_PLUS");

  IElementType BP_BOOLEAN = new BlueprintElementType("BP_BOOLEAN");

  IElementType BP_BOOLEAN_EXPR = new BlueprintElementType("BP_BOOLEAN_EXPR");

  IElementType BP_ENTRY = new BlueprintElementType("BP_ENTRY");

  IElementType BP_EQUALS = new BlueprintElementType("BP_EQUALS");

  IElementType BP_EXPR = new BlueprintElementType("BP_EXPR");

  IElementType BP_EXPR_TAIL = new BlueprintElementType("BP_EXPR_TAIL");

  IElementType BP_FUNCTION_ARG = new BlueprintElementType("BP_FUNCTION_ARG");

  IElementType BP_FUNCTION_ARGS = new BlueprintElementType("BP_FUNCTION_ARGS");

  IElementType BP_FUNCTION_CALL_EXPR = new BlueprintElementType("BP_FUNCTION_CALL_EXPR");

  IElementType BP_IDENTIFIER_EXPR = new BlueprintElementType("BP_IDENTIFIER_EXPR");

  IElementType BP_INTEGER_EXPR = new BlueprintElementType("BP_INTEGER_EXPR");

  IElementType BP_KEY = new BlueprintElementType("BP_KEY");

  /**
   * Brackets, braces and parentheses are composite element types rather than leaf tokens. Each
   * gets its own PSI wrapper in Factory, like BP_EQUALS, BP_PLUS and BP_PLUS_EQUALS.
   */
  IElementType BP_LEFT_BRACE = new BlueprintElementType("BP_LEFT_BRACE");

  IElementType BP_LEFT_BRACKET = new BlueprintElementType("BP_LEFT_BRACKET");

  IElementType BP_LEFT_PAREN = new BlueprintElementType("BP_LEFT_PAREN");

  IElementType BP_LICENSE = new BlueprintElementType("BP_LICENSE");

  IElementType BP_LICENSE_DEF = new BlueprintElementType("BP_LICENSE_DEF");

  IElementType BP_LIST = new BlueprintElementType("BP_LIST");

  IElementType BP_MAP = new BlueprintElementType("BP_MAP");

  IElementType BP_MODULE_DEF = new BlueprintElementType("BP_MODULE_DEF");

  IElementType BP_MODULE_TYPE = new BlueprintElementType("BP_MODULE_TYPE");

  IElementType BP_NAMED_ARGUMENT = new BlueprintElementType("BP_NAMED_ARGUMENT");

  IElementType BP_PACKAGE = new BlueprintElementType("BP_PACKAGE");

  IElementType BP_PACKAGE_DEF = new BlueprintElementType("BP_PACKAGE_DEF");

  /**
   * BP_PLUS and BP_PLUS_EQUALS are different types from BP_PLUS_EXPR_TAIL and BP_ASSIGNMENT_PLUS,
   * and each of the four maps to its own Impl class below.
   */
  IElementType BP_PLUS = new BlueprintElementType("BP_PLUS");

  IElementType BP_PLUS_EQUALS = new BlueprintElementType("BP_PLUS_EQUALS");

  IElementType BP_PLUS_EXPR_TAIL = new BlueprintElementType("BP_PLUS_EXPR_TAIL");

  IElementType BP_PRIMARY = new BlueprintElementType("BP_PRIMARY");

  IElementType BP_RIGHT_BRACE = new BlueprintElementType("BP_RIGHT_BRACE");

  IElementType BP_RIGHT_BRACKET = new BlueprintElementType("BP_RIGHT_BRACKET");

  IElementType BP_RIGHT_PAREN = new BlueprintElementType("BP_RIGHT_PAREN");

  IElementType BP_STRING_EXPR = new BlueprintElementType("BP_STRING_EXPR");

  IElementType BP_TOP_LEVEL = new BlueprintElementType("BP_TOP_LEVEL");

  IElementType BP_TUPLE_EXPR = new BlueprintElementType("BP_TUPLE_EXPR");

  /**
   * Leaf token types start here and are constructed directly as IElementType with a null language
   * argument. The string passed is only the type's debug name, which for punctuation happens to be
   * the symbol itself.
   */
  IElementType BP_AT = new IElementType("@", null);

  /**
   * Comment tokens have their own types, apart from BP_SKIP. Code that must ignore comments
   * therefore has to check both BP_BLOCK_COMMENT and BP_LINE_COMMENT.
   */
  IElementType BP_BLOCK_COMMENT = new IElementType("block_comment", null);

  IElementType BP_COLON = new IElementType(":", null);

  IElementType BP_COMMA = new IElementType(",", null);

  IElementType BP_FALSE = new IElementType("false", null);

  IElementType BP_IDENTIFIER = new IElementType("identifier", null);

  IElementType BP_INTEGER = new IElementType("integer", null);

  IElementType BP_LINE_COMMENT = new IElementType("line_comment", null);

  /**
   * BP_SKIP is only declared here. Like every leaf type, it is never handled by Factory.
   */
  IElementType BP_SKIP = new IElementType("skip", null);

  IElementType BP_STRING = new IElementType("string", null);

  IElementType BP_TRUE = new IElementType("true", null);

  /**
   * Nested in the interface, Factory can refer to the constants by their short names. It has no
   * state, and its one static method can be called from any thread.
   */
  class Factory {
    /**
     * Returns a new wrapper around the given node on each call, and never a cached one. It gets
     * node.getElementType() once and then walks 36 identity checks until one matches. For example,
     * a node typed BP_MAP fails the first twenty checks and returns new BlueprintMapImpl(node) at
     * the twenty-first. The lookup is linear, so later entries such as BP_TUPLE_EXPR cost the most
     * comparisons.
     */
    public static PsiElement createElement(ASTNode node) {
      // Reading the type once keeps every comparison below working on the same value.
      IElementType type = node.getElementType();
       // Reference equality (==) is used, not equals(). Its result is correct because each
       // constant is a single instance, and the distinct constants mean at most one branch can
       // match, whatever the order.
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
        return new BlueprintTupleExprImpl(node);
      }
      // Reached for any type without a branch, including all eleven leaf token types. For example,
      // a node typed BP_STRING or BP_IDENTIFIER ends here. Callers must therefore pass only
      // composite nodes. AssertionError is an Error, not an Exception, so a catch (Exception e)
      // block will not trap it.
      throw new AssertionError("Unknown element type: " + type);
    }
  }
}
