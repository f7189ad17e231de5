// Stand-in for the IDE's declarative inlay hints API: a provider gives a collector per file and
// editor, the collector adds hints (text with click data) at positions to a sink, and a click on a
// hint goes to the InlayActionHandler registered under the hint's handler ID
// (<codeInsight.inlayActionHandler handlerId="..." implementationClass="..."/>).
package com.intellij.codeInsight.hints.declarative

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginAware
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer

interface InlayHintsProvider {
  fun createCollector(file: PsiFile, editor: Editor): InlayHintsCollector?
}

sealed interface InlayHintsCollector

/** A collector called for each element of the file. */
interface SharedBypassCollector : InlayHintsCollector {
  fun collectFromElement(element: PsiElement, sink: InlayTreeSink)

  /** Collects the hints whose actions are asked for; the same hints by default. */
  fun collectFromElementForActions(element: PsiElement, sink: InlayTreeSink) = collectFromElement(element, sink)
}

interface InlayTreeSink {
  fun addPresentation(
    position: InlayPosition,
    payloads: List<InlayPayload>? = null,
    tooltip: String? = null,
    hintFormat: HintFormat,
    builder: PresentationTreeBuilder.() -> Unit,
  )
}

interface PresentationTreeBuilder {
  fun text(text: String, actionData: InlayActionData? = null)
}

sealed interface InlayPosition

data class InlineInlayPosition(val offset: Int, val relatedToPrevious: Boolean, val priority: Int = 0) : InlayPosition

data class HintFormat(
  val colorKind: HintColorKind,
  val fontSize: HintFontSize,
  val horizontalMarginPadding: HintMarginPadding,
)

enum class HintColorKind { Default }

enum class HintFontSize { ABitSmallerThanInEditor }

enum class HintMarginPadding { OnlyPadding }

data class InlayPayload(val payloadName: String, val payload: InlayActionPayload)

data class InlayActionData(val payload: InlayActionPayload, val handlerId: String)

sealed interface InlayActionPayload

data class PsiPointerInlayActionPayload(val pointer: SmartPsiElementPointer<*>) : InlayActionPayload

interface InlayActionHandler {
  fun handleClick(e: EditorMouseEvent, payload: InlayActionPayload)

  companion object {
    /** The handler registered under the ID, or null. */
    fun getActionHandler(handlerId: String): InlayActionHandler? =
      ExtensionPointName.create<InlayActionHandlerBean>("com.intellij.codeInsight.inlayActionHandler")
        .extensionList.firstOrNull { it.handlerId == handlerId }?.instance
  }
}

class InlayActionHandlerBean : PluginAware {
  var handlerId: String? = null
  var implementationClass: String? = null
  private lateinit var plugin: PluginDescriptor

  override fun setPluginDescriptor(pluginDescriptor: PluginDescriptor) {
    plugin = pluginDescriptor
  }

  val instance: InlayActionHandler by lazy {
    ExtensionsAreaImpl.newInstance(Class.forName(implementationClass, true, plugin.pluginClassLoader)) as InlayActionHandler
  }
}
