/*
 * Finds other Blueprint strings that point at the same target as a given string: either the same
 * source file listed by another module, or a module's name used in other modules' fields. Each
 * function locates its context by walking up the PSI tree, queries an index, then filters the
 * hits. Each returns an empty list when the input does not fit.
 */
package com.android.altlang.soong.editor.usages

import com.android.altlang.soong.psi.BlueprintEntry
import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintStringExpr
import com.android.altlang.soong.psi.ext.entryKey
import com.android.altlang.soong.psi.ext.findUpNotNull
import com.android.altlang.soong.psi.ext.soongCanonicalModuleReference
import com.android.altlang.soong.psi.ext.unquoteIfSource
import com.android.altlang.soong.psi.ext.unquotedText
import com.android.altlang.soong.psi.index.BlueprintModuleDefFieldIndexer
import com.android.altlang.soong.psi.index.BlueprintSrcsFileBasedIndexer
import java.io.File

/**
 * Find references to the same source file made by other modules.
 */
fun getOtherSourceFileReferences(element: BlueprintStringExpr): List<BlueprintStringExpr> {
  // A string not read as a source path has nothing to look up.
  val path = element.unquoteIfSource ?: return listOf()

  val file = element.findUpNotNull<BlueprintFile> {
    it as? BlueprintFile
  } ?: return listOf()

  // Paths resolve against the Blueprint file's directory, e.g. "src/A.java" in dir/Android.bp
  // becomes dir/src/A.java.
  val sourceFile = File(file.virtualFile.parent.path).resolve(path)

  val sourceFileReferences =
    BlueprintSrcsFileBasedIndexer.Util.getSourceFileReferences(element.project, sourceFile.path)

  // Keeps only hits whose canonical module differs from the element's own, so the element's module
  // is excluded.
  return sourceFileReferences.filter {
    it.soongCanonicalModuleReference() != element.soongCanonicalModuleReference()
  }
}

/**
 * Find all usages of the module
 * e.g.
 * some_module { name : "my_name", ... }
 * another_module { field: ["my_name"] }
 */
fun getModuleUsages(moduleNameStringExpr: BlueprintStringExpr): List<BlueprintStringExpr> {
  val entry = moduleNameStringExpr.findUpNotNull<BlueprintEntry> { it as? BlueprintEntry } ?: return listOf()

  // Only the value of a name entry defines a module.
  if (entry.key.text != "name") {
    return listOf()
  }

  val moduleName = moduleNameStringExpr.unquotedText

  // The index is queried for ":name" and plain name. The filter binds to the plain-name list only,
  // dropping name entries such as the module's own definition, and distinct removes hits found by
  // both queries.
  return (BlueprintModuleDefFieldIndexer.Util.getModuleDefFields(
    entry.project,
    "*",
    ":" + moduleName
  ) + BlueprintModuleDefFieldIndexer.Util.getModuleDefFields(
    entry.project, "*", moduleName
  ).filter {
    // exclude name: "name"
    val key = it.entryKey
    key != null && key != "name"
  }).distinct()
}
