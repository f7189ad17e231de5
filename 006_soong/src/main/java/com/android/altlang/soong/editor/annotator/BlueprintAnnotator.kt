/*
 * Adds meaning-based colouring and HTML tooltips to Blueprint elements, on top of lexer
 * highlighting. The public annotate dispatches on the element kind. Identifiers are looked up in
 * SoongMetadata by their metadata path and coloured as resolved or unresolved properties and
 * module types. String expressions get their resolved references highlighted. When a string names
 * a module definition, it is styled as used or unused, based on build usages and run gutter
 * contributors. Every annotation is silent, so it changes only colours and tooltips and never adds
 * a message.
 */
package com.android.altlang.soong.editor.annotator

import com.android.altlang.soong.SoongIcons
import com.android.altlang.soong.editor.html.BlueprintHtmlBuilder
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors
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
import com.android.altlang.soong.psi.ext.findUp
import com.android.altlang.soong.psi.ext.isModuleDefinitionName
import com.android.altlang.soong.psi.ext.metadataPath
import com.android.altlang.soong.psi.ext.structuralParent
import com.android.altlang.soong.psi.ext.unquotedText
import com.android.altlang.soong.soong.ModuleType
import com.android.altlang.soong.soong.Property
import com.android.altlang.soong.soong.SoongMetadata
import com.android.altlang.soong.soong.metadataPathReplaceFirst
import com.android.altlang.soong.soong.metadataSimpleName
import com.android.altlang.soong.structure.BlueprintItemPresentation
import com.intellij.execution.lineMarker.ExecutorAction
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType

class BlueprintAnnotator : Annotator {
  override fun annotate(
    element: PsiElement,
    holder: AnnotationHolder,
  ) {

    // Only block comment tokens fall through to the else branch; any other element kind gets no
    // annotation here.
    when (element) {
      is BlueprintIdentifierExpr -> annotate(element, holder)
      is BlueprintStringExpr -> annotate(element, holder)
      is BlueprintPackage, is BlueprintLicense -> element.color(holder, BlueprintSyntaxHighlightingColors.KEYWORD)
      is BlueprintBooleanExpr -> element.color(holder, BlueprintSyntaxHighlightingColors.BOOLEAN)
      else -> if (element.elementType == BlueprintTokenTypes.BP_BLOCK_COMMENT) {
        element.color(holder, BlueprintSyntaxHighlightingColors.BLOCK_COMMENT)
      }
    }
  }

  private fun annotate(
    element: BlueprintIdentifierExpr,
    holder: AnnotationHolder,
  ) {
    // The lookup yields entries keyed by module name, or null when the path is unknown.
    var metadata = SoongMetadata.getMetadata(element.metadataPath)

    // If this is not found in the metadata, then the identifier could be
    // declared by a config module type.  In that case, look for the module type
    // of the module definition, find the module definition, and *then* resolve
    // its metadata path.
    if (metadata == null) {
      // This is null when the identifier has no enclosing module definition, and then no fallback
      // is tried.
      val moduleName = element.findUp<BlueprintModuleDef>()?.moduleType?.identifierExpr
      if (moduleName != null) {
        // Each reference that resolves inside a module definition with a config module type gives
        // a candidate path. A later successful lookup overwrites an earlier one, and a failed
        // lookup keeps the previous value through the elvis operator.
        for (ref in moduleName.findReferences()) {
          val resolved = ref.resolve() ?: continue
          val definition = resolved.findUp<BlueprintModuleDef>() ?: continue
          val configModuleType = definition.configModuleType ?: continue

          metadata = SoongMetadata.getMetadata(
            // Replace the first part of the module name with the configured module type
            // in order to resolve the metadata at the appropriate package.
            metadataPathReplaceFirst(element.metadataPath, configModuleType)
          ) ?: metadata
        }
      }
    }


    when {
      metadata != null -> {
        // With several entries, each tooltip names its module so they can be told apart; with
        // exactly one entry, the name is blanked so no suffix is shown.
        val hasMultiple = metadata.size > 1 // true if references multiple entities in the metadata database
        metadata.forEach { (moduleName, metadata) ->
          @Suppress("NAME_SHADOWING")
          val moduleName = if (hasMultiple) moduleName else ""

          // Entries that are neither a Property nor a ModuleType are skipped without any
          // annotation.
          when (metadata) {
            is Property -> annotateProperty(element, metadata, holder, moduleName)
            is ModuleType -> annotateModuleDef(element, metadata, holder, moduleName)
          }
        }
      }
      // Unresolved identifiers are coloured only when they sit in a key or a module type; anywhere
      // else they get nothing.
      element.parent is BlueprintKey -> element.color(holder, BlueprintSyntaxHighlightingColors.UNRESOLVED_PROPERTY)
      element.parent is BlueprintModuleType -> element.color(holder, BlueprintSyntaxHighlightingColors.UNRESOLVED_MODULE)
    }
  }

  private fun annotateProperty(
    element: BlueprintIdentifierExpr,
    metadata: Property,
    holder: AnnotationHolder,
    moduleName: String,
  ) {
    val tooltip = BlueprintHtmlBuilder()
    // The structural parent's icon is prepended when both the parent and its icon exist; otherwise
    // the tooltip starts with the keyword.
    element.structuralParent
      ?.run { BlueprintItemPresentation(this).getIcon(true) }
      ?.let { tooltip.append(it) }

    tooltip.append("property ", BlueprintSyntaxHighlightingColors.KEYWORD, "monospace")
    tooltip.append("'${metadataSimpleName(element.metadataPath)}'", BlueprintSyntaxHighlightingColors.RESOLVED_PROPERTY, "monospace")

    // An empty type or doc text is left out entirely. For example, type "bool" with module
    // "cc_library" renders as "property 'x': bool (cc_library)".
    if (metadata.type != "") tooltip.append(": ${metadata.type}", BlueprintSyntaxHighlightingColors.TYPE, "monospace")

    if (moduleName != "") tooltip.append(" (${moduleName})", BlueprintSyntaxHighlightingColors.BLOCK_COMMENT, "monospace")

    if (metadata.text != "") {
      tooltip.append("<div class='content'>")
      tooltip.append("<br/>${metadata.text.trim()}", BlueprintSyntaxHighlightingColors.BLOCK_COMMENT)
      tooltip.append("</div>")
    }

    // INFORMATION severity with a silent annotation means only the colour and tooltip reach the
    // editor.
    holder
      .newSilentAnnotation(HighlightSeverity.INFORMATION)
      .range(element.textRange)
      .textAttributes(BlueprintSyntaxHighlightingColors.RESOLVED_PROPERTY)
      .tooltip(tooltip.toString())
      .create()
  }

  private fun annotateModuleDef(
    element: BlueprintIdentifierExpr,
    metadata: ModuleType,
    holder: AnnotationHolder,
    moduleName: String,
  ) {
    val tooltip = BlueprintHtmlBuilder()
    tooltip.append(SoongIcons.Module)

    tooltip.append("module ", BlueprintSyntaxHighlightingColors.KEYWORD, "monospace")
    tooltip.append("'${metadataSimpleName(element.metadataPath)}'", BlueprintSyntaxHighlightingColors.RESOLVED_MODULE, "monospace")
    if (moduleName != "") tooltip.append(" (${moduleName})", BlueprintSyntaxHighlightingColors.BLOCK_COMMENT, "monospace")
    // The " in " label and the package path always appear together, and only when pkgPath is
    // non-empty.
    if (metadata.pkgPath != "") tooltip.append(" in ", BlueprintSyntaxHighlightingColors.BLOCK_COMMENT, "monospace")
    if (metadata.pkgPath != "") tooltip.append(metadata.pkgPath, BlueprintSyntaxHighlightingColors.RESOLVED_SOONG_PACKAGE, "monospace")

    if (metadata.text != "") {
      tooltip.append("<div class='content'>")
      tooltip.append("<br/>${metadata.text.trim()}", BlueprintSyntaxHighlightingColors.BLOCK_COMMENT)
      tooltip.append("</div>")
    }

    holder
      .newSilentAnnotation(HighlightSeverity.INFORMATION)
      .range(element.textRange)
      .textAttributes(BlueprintSyntaxHighlightingColors.RESOLVED_MODULE)
      .tooltip(tooltip.toString())
      .create()
  }

  private fun annotate(
    element: BlueprintStringExpr,
    holder: AnnotationHolder,
  ) {
    // Each resolved reference is colored with the *RESOLVED_STRING_REFERENCE* style,
    // excluding the surrounding quotes.
    for (ref in element.findReferences()) {
      // The range drops the first and last character to skip the quotes. For example, a reference
      // element spanning 10..15 is coloured over 11..14.
      holder
        .newSilentAnnotation(HighlightSeverity.INFORMATION)
        .range(TextRange(ref.element.textRange.startOffset + 1, ref.element.textRange.endOffset - 1))
        .textAttributes(BlueprintSyntaxHighlightingColors.RESOLVED_STRING_REFERENCE)
        .create()
    }

    // Highlight module definition names depending on whether they are
    // runnable or used in the build.
    if (element.isModuleDefinitionName) {
      val moduleDef = element.findUp<BlueprintModuleDef>()
      // This is the raw module type text, or "" when the string has no enclosing module
      // definition.
      val ruleType = moduleDef?.moduleType?.text ?: ""
      val usages = getModuleUsages(element)
      val isUsed = usages.isNotEmpty()

      // Short-circuiting skips the gutter scan when there is no module definition, so such names
      // count as runnable only never.
      val isRunnable = moduleDef != null && moduleDef.hasRunGutterAction()
      // Being runnable is enough for the used style even when getModuleUsages returns nothing.
      val style =
        if (isRunnable || isUsed) {
          BlueprintSyntaxHighlightingColors.USED_MODULE_NAME
        } else {
          BlueprintSyntaxHighlightingColors.UNUSED_MODULE_NAME
        }
      val targetName = element.unquotedText ?: ""

      val tooltip = buildTargetTooltip(targetName, ruleType, isRunnable, isUsed)
      val range = TextRange(element.textRange.startOffset + 1, element.textRange.endOffset - 1)
      // WEAK_WARNING severity is used here, while every other annotation in this class uses
      // INFORMATION.
      holder
        .newSilentAnnotation(HighlightSeverity.WEAK_WARNING)
        .range(range)
        .textAttributes(style)
        .tooltip(tooltip)
        .create()
    }
  }

  /**
   * Walks leaves from the definition's first leaf up to and including the first leaf of its map.
   * Each dumb-aware run contributor is asked for fast info and then slow info, and the walk
   * returns true at the first ExecutorAction. checkCanceled lets the IDE abort this potentially
   * slow walk.
   */
  private fun BlueprintModuleDef.hasRunGutterAction(): Boolean {
    val contributors =
      DumbService.getInstance(project).filterByDumbAwareness(
        RunLineMarkerContributor.EXTENSION.allForLanguageOrAny(language),
      )
    // With no applicable contributors, the walk is skipped and the answer is false.
    if (contributors.isEmpty()) return false

    val last = PsiTreeUtil.getDeepestFirst(map)
    var leaf: PsiElement? = PsiTreeUtil.getDeepestFirst(this)

    while (leaf != null) {
      for (contributor in contributors) {
        ProgressManager.checkCanceled()
        if (contributor.getInfo(leaf).hasExecutor()) return true
        if (contributor.getSlowInfo(leaf).hasExecutor()) return true
      }
      // Leaves inside the map after its first leaf are never checked, because the walk stops here.
      if (leaf == last) break
      leaf = PsiTreeUtil.nextLeaf(leaf)
    }
    return false
  }

  /**
   * A null Info or a null action list counts as having no executor.
   */
  private fun RunLineMarkerContributor.Info?.hasExecutor(): Boolean {
    if (this == null) return false
    return this.actions?.any { it is ExecutorAction } == true
  }

  private fun buildTargetTooltip(
    targetName: String,
    ruleType: String,
    isRunnable: Boolean,
    hasUsages: Boolean,
  ): String {
    val tooltip = BlueprintHtmlBuilder()
    tooltip.append(SoongIcons.Module)

    tooltip.append("target ", BlueprintSyntaxHighlightingColors.KEYWORD, "monospace")
    tooltip.append("'$targetName'", BlueprintSyntaxHighlightingColors.RESOLVED_MODULE, "monospace")

    if (ruleType.isNotEmpty()) {
      tooltip.append(" ($ruleType)", BlueprintSyntaxHighlightingColors.BLOCK_COMMENT, "monospace")
    }

    // The order here is important. Run targets get priority here.
    val line = when {
      isRunnable -> "Runnable entry-point."
      !hasUsages -> "Unused in the build. May still be an entry-point."
      else -> null
    }

    if (line != null) {
      tooltip.append("<div class='content'>")
      tooltip.append("<br/>$line", BlueprintSyntaxHighlightingColors.BLOCK_COMMENT)
      tooltip.append("</div>")
    }

    return tooltip.toString()
  }


  /**
   * Applies fixed text attributes over the whole element with a silent INFORMATION annotation and
   * no tooltip.
   */
  private fun PsiElement.color(
    holder: AnnotationHolder,
    attributes: TextAttributesKey,
  ) {
    holder.newSilentAnnotation(HighlightSeverity.INFORMATION).range(textRange).textAttributes(attributes).create()
  }
}
