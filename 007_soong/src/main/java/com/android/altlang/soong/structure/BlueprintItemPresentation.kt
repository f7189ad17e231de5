/*
 * Supplies the text, location and icon shown for Blueprint elements in the structure view. Files
 * show their name and path, and module definitions show their name value with the module type as
 * location. Package and license definitions show fixed words, and entries show their key with an
 * icon picked by value type.
 */
package com.android.altlang.soong.structure

import com.android.altlang.soong.SoongIcons
import com.android.altlang.soong.psi.BlueprintBooleanExpr
import com.android.altlang.soong.psi.BlueprintEntry
import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintFunctionCallExpr
import com.android.altlang.soong.psi.BlueprintIntegerExpr
import com.android.altlang.soong.psi.BlueprintLicenseDef
import com.android.altlang.soong.psi.BlueprintList
import com.android.altlang.soong.psi.BlueprintMap
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.BlueprintPackageDef
import com.android.altlang.soong.psi.BlueprintStringExpr
import com.android.altlang.soong.psi.BlueprintTupleExpr
import com.android.altlang.soong.psi.ext.keyName
import com.android.altlang.soong.psi.ext.nameValue
import com.android.altlang.soong.psi.ext.structuralValue
import com.intellij.navigation.ItemPresentation
import com.intellij.psi.PsiElement
import javax.swing.Icon

class BlueprintItemPresentation(private val element: PsiElement) : ItemPresentation {

  override fun getPresentableText(): String? {
    return when {
      element is BlueprintFile -> element.name
      element is BlueprintModuleDef -> element.map.nameValue
      element is BlueprintPackageDef -> "package"
      element is BlueprintLicenseDef -> "license"
      element is BlueprintEntry -> element.keyName
      else -> null
    }
  }

  override fun getLocationString(): String? {
    return when (element) {
      is BlueprintFile -> element.virtualFile.path
      is BlueprintModuleDef -> element.moduleType.text
      else -> null
    }
  }

  /**
   * Element kinds outside these cases throw, so only files, the three definition kinds and entries
   * may be wrapped.
   */
  override fun getIcon(unused: Boolean): Icon? {
    return when {
      element is BlueprintFile -> SoongIcons.Blueprint

      element is BlueprintPackageDef -> SoongIcons.Package
      element is BlueprintLicenseDef -> SoongIcons.License
      element is BlueprintModuleDef -> SoongIcons.Module

      element is BlueprintEntry -> {
        // The icon follows the entry's structural value; value kinds not listed here get no icon.
        when(element.expr.structuralValue) {
          is BlueprintList -> SoongIcons.List
          is BlueprintStringExpr -> SoongIcons.String
          is BlueprintMap -> SoongIcons.Map
          is BlueprintFunctionCallExpr -> SoongIcons.Function
          is BlueprintBooleanExpr -> SoongIcons.Bool
          is BlueprintIntegerExpr -> SoongIcons.Integer
          is BlueprintTupleExpr -> SoongIcons.Tuple
          else -> null
        }
      }

      else -> throw IllegalStateException("Unexpected ${element::class}")
    }
  }

  /**
   * Both properties are recomputed on each read. A module foo of type bar renders as "foo (bar)",
   * and an element without presentable text shows only its location.
   */
  override fun toString(): String {
    return buildString {
      if (presentableText == null) {
        append(locationString)
      } else {
        append(presentableText)
        if (locationString != null) {
          append(" ($locationString)")
        }
      }
    }
  }
}
