/*
 * Adds editor highlighting and tooltips to Blueprint PSI elements by dispatching each element on
 * its PSI class. Identifiers are looked up in Soong metadata by their metadata path, falling back
 * to the config module type that defines the enclosing module. Resolved properties and module
 * types get colors and HTML tooltips, and unresolved keys and module types get "unresolved"
 * colors. String expressions get their references highlighted without the quotes, and module
 * definition names are marked as used or unused. Package and license elements, booleans and block
 * comments get a plain color only.
 */
package com.android.altlang.soong.editor.annotator

import com.android.altlang.soong.editor.html.BlueprintHtmlBuilder
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.BLOCK_COMMENT
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.BOOLEAN
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.KEYWORD
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.RESOLVED_MODULE
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.RESOLVED_PROPERTY
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.RESOLVED_SOONG_PACKAGE
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.RESOLVED_STRING_REFERENCE
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.TYPE
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.UNRESOLVED_MODULE
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.UNRESOLVED_PROPERTY
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.UNUSED_MODULE_NAME
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors.USED_MODULE_NAME
import com.android.altlang.soong.editor.usages.getModuleUsages
import com.android.altlang.soong.psi.BlueprintBooleanExpr
import com.android.altlang.soong.psi.BlueprintIdentifierExpr
import com.android.altlang.soong.psi.BlueprintKey
import com.android.altlang.soong.psi.BlueprintLicense
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.BlueprintModuleType
import com.android.altlang.soong.psi.BlueprintPackage
import com.android.altlang.soong.psi.BlueprintStringExpr
import com.android.altlang.soong.psi.BlueprintTokenTypes
import com.android.altlang.soong.psi.ext.configModuleType
import com.android.altlang.soong.psi.ext.findReferences
import com.android.altlang.soong.psi.ext.findUpNotNull
import com.android.altlang.soong.psi.ext.isModuleDefinitionName
import com.android.altlang.soong.psi.ext.metadataPath
import com.android.altlang.soong.soong.ModuleType
import com.android.altlang.soong.soong.Property
import com.android.altlang.soong.soong.SoongMetadata
import com.android.altlang.soong.soong.metadataPathReplaceFirst
import com.android.altlang.soong.soong.metadataSimpleName
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType
import kotlin.text.trim

/**
 * A very simple annotator adding things like highlighting.
 */
class BlueprintAnnotator : Annotator {
  override fun annotate(
    element: PsiElement, holder: AnnotationHolder
  ) {
    // Elements that match no branch, including other token types in the inner when, get no
    // annotation.
    when (element) {
      is BlueprintIdentifierExpr -> annotate(element, holder)
      is BlueprintStringExpr -> annotate(element, holder)
      is BlueprintPackage,
      is BlueprintLicense,
        -> color(holder, element, KEYWORD)

      is BlueprintBooleanExpr -> color(holder, element, BOOLEAN)
      else -> when (element.elementType) {
        BlueprintTokenTypes.BP_BLOCK_COMMENT -> color(holder, element, BLOCK_COMMENT)
      }
    }
  }

  private fun annotate(
    identifierExpr: BlueprintIdentifierExpr,
    holder: AnnotationHolder
  ) {
    val metadataPath = identifierExpr.metadataPath
    // The lookup yields (config package, entry) pairs, or null when nothing is known for this
    // path.
    var metadata = SoongMetadata.getMetadata(metadataPath)
    // To find the fallback, resolve each reference of the enclosing module's type identifier to
    // its definition. For each definition module that has a configModuleType, rewrite the path
    // with metadataPathReplaceFirst and look it up again.
    if (metadata == null) {
      // Fall back to the metadata of the config module type the module is defined by
      val module =
        identifierExpr.findUpNotNull { it as? BlueprintModuleDef }
      val moduleType = module?.moduleType
      val moduleIdentifierExpr = moduleType?.identifierExpr
      if (moduleIdentifierExpr != null) {
        val references = findReferences(moduleIdentifierExpr)
        for (reference in references) {
          val definition = reference.resolve() ?: continue
          val definitionModule =
            definition.findUpNotNull { it as? BlueprintModuleDef } ?: continue
          definitionModule.configModuleType?.let {
            val configMetadataPath = metadataPathReplaceFirst(metadataPath, it)
            // A failed lookup keeps the previous value, so the last definition that resolves wins.
            metadata = SoongMetadata.getMetadata(configMetadataPath) ?: metadata
          }
        }
      }
    }

    if (metadata != null) {
      // The config package is shown only to tell several entries apart. With two entries from
      // packages a and b, the tooltips end in " (a)" and " (b)". With a single entry the package
      // is blanked, so the suffix is left out.
      val multipleMetadata = (metadata?.size ?: 0) > 1
      metadata?.forEach { (configPackage, metadata) ->
        val configPackage = if (multipleMetadata) configPackage else ""
        // Entries that are neither a Property nor a ModuleType produce no annotation.
        when (metadata) {
          is Property -> annotateProperty(identifierExpr, metadata, holder, configPackage)
          is ModuleType -> annotateModuleDef(identifierExpr, metadata, holder, configPackage)
        }
      }
    } else {
      // An unresolved identifier is flagged only as a property key or as a module type name;
      // unresolved identifiers anywhere else stay uncolored.
      if (identifierExpr.parent is BlueprintKey) {
        color(holder, identifierExpr, UNRESOLVED_PROPERTY)
      } else if (identifierExpr.parent is BlueprintModuleType) {
        color(holder, identifierExpr, UNRESOLVED_MODULE)
      }
    }
  }

  /**
   * Add annotations to highlight property references.
   */
  private fun annotateProperty(
    identifierExpr: BlueprintIdentifierExpr,
    property: Property,
    holder: AnnotationHolder,
    configPackage: String
  ) {
    // Builds a tooltip like "property name: type (pkg)", followed by the trimmed documentation
    // text in a content div. Each part whose source string is empty is skipped.
    val tooltip = BlueprintHtmlBuilder()
    tooltip.append("property ", KEYWORD, "monospace")
    tooltip.append(metadataSimpleName(identifierExpr.metadataPath), RESOLVED_PROPERTY, "monospace")
    if (property.type != "") {
      tooltip.append(": ${property.type}", TYPE, "monospace")
    }
    if (configPackage != "") {
      tooltip.append(" (${configPackage})", BLOCK_COMMENT, "monospace")
    }
    if (property.text != "") {
      tooltip.append("<div class='content'>")
      tooltip.append("<br/>${property.text.trim()}", BLOCK_COMMENT)
      tooltip.append("</div>")
    }

    // A silent annotation carries no message of its own; it only applies the color and tooltip
    // over the identifier's whole range.
    holder.newSilentAnnotation(HighlightSeverity.INFORMATION)
      .range(identifierExpr.textRange)
      .textAttributes(RESOLVED_PROPERTY)
      .tooltip(tooltip.toString()).create()
  }

  /**
   * Mirrors annotateProperty for module types: the tooltip reads "module name (pkg) in pkgPath",
   * followed by the trimmed documentation text, and empty parts are dropped.
   */
  private fun annotateModuleDef(
    identifierExpr: BlueprintIdentifierExpr,
    module: ModuleType,
    holder: AnnotationHolder,
    configPackage: String
  ) {
    val tooltip = BlueprintHtmlBuilder()
    tooltip.append("module ", KEYWORD, "monospace")
    tooltip.append(metadataSimpleName(identifierExpr.metadataPath), RESOLVED_MODULE, "monospace")
    if (configPackage != "") {
      tooltip.append(" (${configPackage})", BLOCK_COMMENT, "monospace")
    }
    if (module.pkgPath != "") {
      tooltip.append(" in", BLOCK_COMMENT, "monospace")
      tooltip.append(" ${module.pkgPath}", RESOLVED_SOONG_PACKAGE, "monospace")
    }
    if (module.text != "") {
      tooltip.append("<div class='content'>")
      tooltip.append("<br/>${module.text.trim()}", BLOCK_COMMENT)
      tooltip.append("</div>")
    }

    holder.newSilentAnnotation(HighlightSeverity.INFORMATION)
      .range(identifierExpr.textRange)
      .textAttributes(RESOLVED_MODULE)
      .tooltip(tooltip.toString())
      .create()
  }

  private fun annotate(
    stringExpr: BlueprintStringExpr,
    holder: AnnotationHolder
  ) {
    // Each reference range is shrunk by one character at both ends so the quotes stay uncolored.
    // For example, "foo" spanning offsets 10 to 15 is colored from 11 to 14.
    for (reference in findReferences(stringExpr)) {
      holder.newSilentAnnotation(HighlightSeverity.INFORMATION)
        .range(
          TextRange(
            reference.element.textRange.startOffset + 1, reference.element.textRange.endOffset - 1
          )
        ) // Exclude quotes
        .textAttributes(RESOLVED_STRING_REFERENCE).create()
    }

    // A string that names a module definition is colored by whether getModuleUsages finds any
    // usage. Only the unused case gets explanatory tooltip text; a used name gets an empty
    // tooltip.
    if (stringExpr.isModuleDefinitionName) {
      val usages = getModuleUsages(stringExpr)
      val attribute = if (usages.isEmpty()) UNUSED_MODULE_NAME else USED_MODULE_NAME
      val tooltip = if (usages.isEmpty())
        "Unused in the build. May still be used as a build entry-point."

      else ""

      // Uses the same quote-excluding range as the references above, but at weak-warning severity.
      holder.newSilentAnnotation(HighlightSeverity.WEAK_WARNING)
        .range(
          TextRange(
            stringExpr.textRange.startOffset + 1,
            stringExpr.textRange.endOffset - 1 // Exclude quotes
          )
        )
        .textAttributes(attribute)
        .tooltip(tooltip)
        .create()
    }
  }

  /**
   * Shared helper that colors an element's full text range with no tooltip.
   */
  private fun color(
    holder: AnnotationHolder, element: PsiElement, color: TextAttributesKey
  ) {
    holder.newSilentAnnotation(HighlightSeverity.INFORMATION)
      .range(element.textRange)
      .textAttributes(color)
      .create()
  }
}
