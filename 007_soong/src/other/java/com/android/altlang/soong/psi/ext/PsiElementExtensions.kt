/*
 * Extension helpers for Blueprint PSI trees that walk up the parent chain, collect provider
 * references, build a canonical module label and expose a structural outline of entries and
 * definitions. Most lookups go through findUpNotNull, which climbs parents until a mapping yields
 * a non-null value.
 */
package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintEntry
import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintLicenseDef
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.BlueprintPackageDef
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry
import java.io.File

/**
 * Finds the closest ancestor of type [T], starting from the parent of this element.
 */
inline fun <reified T : PsiElement> PsiElement.findUp(): T? = findUpNotNull { it as? T }

/**
 * Starts at this element itself and climbs. Ancestors whose text range differs from this element's
 * are skipped but the climb continues. The result is the references of the first element with the
 * same range whose providers return any; otherwise it is an empty array.
 */
fun PsiElement.findReferences(): Array<PsiReference> {
  return findUpNotNull(false) {
    if (it.textRange != textRange) {
      return@findUpNotNull null
    }
    val references =
      ReferenceProvidersRegistry.getReferencesFromProviders(it)
    if (references.isNotEmpty())
      return@findUpNotNull references
    null
  } ?: emptyArray()
}

fun PsiElement.soongCanonicalModuleReference(): String? {
  val blueprint: BlueprintFile = findUp<BlueprintFile>() ?: return null
  // Returns null when the element is not inside a module definition or the definition has no name
  // value.
  val moduleDefName: String = findUp<BlueprintModuleDef>()?.nameValue ?: return null
  val workspaceRoot = blueprint.workspaceRoot() ?: return null
  val bpRelative = File(blueprint.virtualFile.path).relativeTo(File(workspaceRoot.path))
  val name = bpRelative.name
  // A blueprint at the workspace root has no parent directory
  val packageParent = bpRelative.parent ?: ""
  // For example, with root /ws, /ws/a/b/Android.bp and module foo, the label is "//a/b:foo". A
  // file /ws/a/x.bp gives "//a:foo (x.bp)".
  return "//${packageParent}:$moduleDefName${if (name == "Android.bp") "" else " ($name)"}"
}

val PsiElement.structuralParent: NavigatablePsiElement?
  get() {
    var current = parent
    while (current != null) {
      // Only these four types count as structural nodes, and the nearest one is returned.
      if (current is BlueprintEntry || current is BlueprintModuleDef || current is BlueprintPackageDef || current is BlueprintLicenseDef) {
        return current as NavigatablePsiElement
      }
      current = current.parent
    }
    return null
  }

val NavigatablePsiElement.structuralChildren: List<NavigatablePsiElement>
  get() {
    // Definitions delegate to their map's children, and any other type throws
    // IllegalStateException.
    return when (this) {
      is BlueprintFile -> structuralChildren
      is BlueprintModuleDef -> map.structuralChildren
      is BlueprintPackageDef -> map.structuralChildren
      is BlueprintLicenseDef -> map.structuralChildren
      is BlueprintEntry -> structuralChildren
      else -> error("Unexpected type")
    }
  }

/**
 * When startWithParent is false, this element is tested first. The first non-null mapping result
 * is returned, or null once the root is passed.
 */
fun <T> PsiElement.findUpNotNull(startWithParent: Boolean = true, mapping: (PsiElement) -> T?): T? {
  var current: PsiElement? = if (startWithParent) parent else this
  while (current != null) {
    val result = mapping(current)
    if (result != null) {
      return result
    }
    current = current.parent
  }
  return null
}
