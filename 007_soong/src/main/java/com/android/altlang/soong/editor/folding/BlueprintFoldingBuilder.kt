/*
 * Builds editor fold regions for Blueprint files. Each map and list in the tree with a non-empty
 * summary becomes a fold running from its own start to the end of its closing brace or bracket.
 * When folded, the same summary is shown inside its matching brackets. Regions directly inside
 * package or license definitions start collapsed.
 */
package com.android.altlang.soong.editor.folding

import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintLicenseDef
import com.android.altlang.soong.psi.BlueprintList
import com.android.altlang.soong.psi.BlueprintMap
import com.android.altlang.soong.psi.BlueprintPackageDef
import com.android.altlang.soong.psi.BlueprintVisitor
import com.intellij.lang.ASTNode
import com.intellij.lang.folding.CustomFoldingBuilder
import com.intellij.lang.folding.FoldingDescriptor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset

class BlueprintFoldingBuilder : CustomFoldingBuilder() {
  override fun buildLanguageFoldRegions(
    descriptors: MutableList<FoldingDescriptor>,
    root: PsiElement,
    document: Document,
    quick: Boolean,
  ) {
    if (root !is BlueprintFile) {
      return
    }

    val visitor = FoldingVisitor(descriptors)

    // The lambda returns true so the walk goes on over every element. Each element is passed to
    // the visitor, which adds descriptors only for maps and lists.
    PsiTreeUtil.processElements(root) {
      it.accept(visitor)
      true
    }
  }

  class FoldingVisitor(private val descriptors: MutableList<FoldingDescriptor>) :
    BlueprintVisitor<Unit>() {
    override fun visitMap(o: BlueprintMap) {
      // An empty map such as {} gives an empty summary, so it gets no fold.
      if (o.computeUnbracketedCollapseText().isNotEmpty()) {
        foldBetween(o, o.rightBrace)
      }
      super.visitMap(o)
    }

    override fun visitList(o: BlueprintList) {
      if (o.computeUnbracketedCollapseText().isNotEmpty()) {
        foldBetween(o, o.rightBracket)
      }
      super.visitList(o)
    }

    @Suppress("UnstableApiUsage")
    private fun foldBetween(element: PsiElement, right: PsiElement) {
      // The range begins at the element's own start offset and ends just after the closing
      // delimiter.
      val range = TextRange.create(element.startOffset, right.endOffset)
      descriptors.add(FoldingDescriptor(element.node, range))
    }
  }

  override fun getLanguagePlaceholderText(node: ASTNode, range: TextRange): String {
    // The summary is computed again here from the node's PSI. Any other element type raises an
    // error, because fold regions are only added for maps and lists.
    return when (val psi = node.psi) {
      is BlueprintMap -> "{ ${node.psi.computeUnbracketedCollapseText()} }"
      is BlueprintList -> "[ ${node.psi.computeUnbracketedCollapseText()} ]"
      else -> error("Unexpected $psi")
    }
  }

  override fun isRegionCollapsedByDefault(node: ASTNode): Boolean {
    return node.psi.parent is BlueprintPackageDef || node.psi.parent is BlueprintLicenseDef
  }
}

/**
 * Returns a one-line summary of a map or list without its outer brackets, shortened to 70
 * characters plus "..." when longer.
 */
private fun PsiElement.computeUnbracketedCollapseText(): String {
  var collapseText =
    when (val psi = this) {
      is BlueprintMap -> {
        var name = ""
        // Prefer to replace with the "name" string, if there is one.
        this.entryList.forEach { entry ->
          if (
            entry.key.text == "name" || entry.key.text == "default_applicable_licenses"
          ) { // TODO: support custom name_key
            // If several entries match, the last one wins. For example, the value "libfoo" becomes
            // libfoo.
            name = entry.expr.text.trim('[').trim(']').trim('"')
          }
        }

        // For example, {srcs: ["a.c"], stem: "x"} gives srcs:[...] stem:"x". Nested values are
        // elided, and the quotes around scalar text are kept.
        if (name == "") {
          // Otherwise, make it a tree of the top level keys.
          name += this.entryList.joinToString(separator = " ") { entry ->
            "${entry.key.text.trim(' ')}:${with(entry.expr.primary) {
            (when {
                  list != null -> "[...]"
                  map != null -> "{...}"
                  else -> text
                }).trim()
          }}"
          }.trim()
        }

        name
      }

      is BlueprintList ->
        // Squash the elements into key elements.
        this.exprList.joinToString(separator = " ") { it.text.trim('"') }

      else -> error("Unexpected $psi")
    }

  // For example, a 100-character summary becomes its first 70 characters followed by "...", 73
  // characters in all.
  if (collapseText.length > 70) {
    collapseText = collapseText.substring(0, 70) + "..."
  }

  return collapseText
}
