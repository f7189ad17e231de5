package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry
import java.io.File

/** Methods to query semantic aspects of Android build artifacts from PsiElements. */

/** Get a PsiElement's text without its quotes if they are present. */
val PsiElement.unquotedText: String
  get() = text.trim('"')

/**
 * Walk up the tree from a context PsiElement and return the first non-null value produced by a
 * mapping function.
 *
 * @param startWithParent If true, start checking the parent of `this` rather than `this` itself.
 * @param mapping Function to apply when walking upward. To stop and return a particular result,
 * this function returns a non-null value. To keep checking up the tree, it should return null.
 * @return The returned value is the one produced by the mapping function or null if no elements
 * while walking up the tree result in a non-null return value.
 */
fun <T> PsiElement.findUpNotNull(startWithParent: Boolean = true,
                                 mapping: (PsiElement) -> T?): T? {
  var current = if (startWithParent) parent else this
  while (current != null) {
    mapping(current)?.let { return it }
    current = current.parent
  }
  return null
}

/**
 * Find a parent which matches template argument.
 *
 * @return The matching element or `null`.
 */
inline fun <reified T : PsiElement> PsiElement.findUp(): T? = findUpNotNull { it as? T }

/**
 * Find a list of references for a PsiElement.
 *
 * This will walk up the tree to find parent nodes to return references for elements that don't
 * return references from `ReferenceProvidersRegistry.getReferencesFromProviders` directly.
 *
 * @return Reference list or empty array.
 */
fun PsiElement.findReferences(): Array<PsiReference> =
  findUpNotNull(false) { e ->
    if (e.textRange != textRange) {
      // Skip any element whose range differs from the start element's, and keep walking, so
      // references come only from ancestors spanning exactly the same text.
      null
    } else {
      // An empty array becomes null so that the walk continues upward instead of stopping.
      ReferenceProvidersRegistry.getReferencesFromProviders(e).takeIf { !it.isEmpty() }
    }
  } ?: emptyArray()

/**
 * Find the canonical Soong path for a module definition in the context of its blueprint file.
 *
 * @return The path or `null` if the path could not be created.
 */
fun PsiElement.soongCanonicalModuleReference(): String? {
  // findUp starts at the parent, so the element itself is never matched, only its ancestors.
  val blueprint = findUp<BlueprintFile>() ?: return null
  val def = findUp<BlueprintModuleDef>() ?: return null
  val moduleDefName = def.name ?: return null
  val workspaceRoot = blueprint.workspaceRoot() ?: return null
  val blueprintFile = File(blueprint.virtualFile.path)
  val bpRelative = blueprintFile.relativeTo(File(workspaceRoot.path))
  // A blueprint at the workspace root has no parent directory
  val (bpName, bpParentPath) = bpRelative.name to (bpRelative.parent ?: "")
  // A file named Android.bp adds no suffix. A module "lib" in foo/bar/Android.bp gives
  // "//foo/bar:lib", and in foo/bar/x.bp gives "//foo/bar:lib (x.bp)".
  val bpNameForRef = if (bpName == "Android.bp") "" else " ($bpName)"
  return "//$bpParentPath:$moduleDefName$bpNameForRef"
}
