package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintAssignment
import com.android.altlang.soong.psi.BlueprintAssignmentPlus
import com.android.altlang.soong.psi.BlueprintEntry
import com.android.altlang.soong.psi.BlueprintExpr
import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintFunctionArg
import com.android.altlang.soong.psi.BlueprintFunctionArgs
import com.android.altlang.soong.psi.BlueprintFunctionCallExpr
import com.android.altlang.soong.psi.BlueprintIdentifierExpr
import com.android.altlang.soong.psi.BlueprintKey
import com.android.altlang.soong.psi.BlueprintLicenseDef
import com.android.altlang.soong.psi.BlueprintList
import com.android.altlang.soong.psi.BlueprintMap
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.BlueprintModuleType
import com.android.altlang.soong.psi.BlueprintNamedArgument
import com.android.altlang.soong.psi.BlueprintPackageDef
import com.android.altlang.soong.psi.BlueprintPrimary
import com.android.altlang.soong.psi.BlueprintTopLevel
import com.android.altlang.soong.psi.BlueprintTupleExpr
import com.android.altlang.soong.psi.impl.BlueprintExprTailImpl
import com.android.altlang.soong.psi.impl.BlueprintPlusExprTailImpl
import com.intellij.psi.PsiElement

/**
 * Returns the logical path element in soong metadata that
 * represents this BlueprintIdentifier.
 *
 * For example, take the following blueprint file:
 *   android_library {
 *     name: "name",
 *
 *     compile_multilib: "prefer32",
 *     resource_dirs: [
 *       "res",
 *       "other_resource_folder",
 *     ],
 *   }
 *
 * The metadata paths of `android_library`, `name`,
 * `compile_multilib`, and `resource_dirs`, are
 * respectively:
 *    android_library
 *    android_library/name
 *    android_library/compile_multilib
 *    android_library/resource_dirs
 */
val BlueprintIdentifierExpr.metadataPath: String
  get() {
    // Segments are gathered leaf first and reversed at the end, so this identifier's own text
    // comes last.
    val paths = mutableListOf<String>(this.text)

    var last: PsiElement = this
    var current: PsiElement? = this.parent

    // An identifier outside a BlueprintTopLevel node gets an empty path.
    while (current !is BlueprintTopLevel) {
        // Definitions add their kind, and a module type name ends the walk. Identifiers inside
        // tails, assignments, lists or unexpected nodes (such as error elements) get an empty
        // path. Entry keys and call names are added only when the walk did not come up through
        // them, so the identifier is never counted twice.
        when (val element = current ?: return "") {
          is BlueprintPackageDef -> paths.add("package")
          is BlueprintLicenseDef -> paths.add("license")
          is BlueprintModuleDef -> paths.add(element.moduleType.text)
          is BlueprintModuleType -> break
          is BlueprintExprTailImpl -> return ""
          is BlueprintPlusExprTailImpl -> return ""
          is BlueprintAssignment -> return ""
          is BlueprintAssignmentPlus -> return ""
          is BlueprintList -> return ""
          is BlueprintEntry -> if (last != element.key) paths.add(element.key.text)
          is BlueprintFunctionCallExpr -> if (last != element.identifierExpr) paths.add(element.identifierExpr.text)

          is BlueprintFunctionArgs,
          is BlueprintFunctionArg,
          is BlueprintExpr,
          is BlueprintPrimary,
          is BlueprintIdentifierExpr,
          is BlueprintFile,
          is BlueprintMap,
          is BlueprintNamedArgument,
          is BlueprintTupleExpr,
          is BlueprintKey -> Unit
          else -> return ""
        }

      // last holds the child just left, for the key and call-name checks above.
      last = current!!
      current = current.parent
    }

    // For resource_dirs, paths is [resource_dirs, android_library], giving
    // "android_library/resource_dirs".
    return paths.reversed().joinToString("/")
  }
