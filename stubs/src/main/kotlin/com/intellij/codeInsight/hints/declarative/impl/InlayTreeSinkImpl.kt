// Stand-in for the IDE's inlay tree sink: keeps the hints a collector adds, each with its position,
// format and text pieces (with their click data).
package com.intellij.codeInsight.hints.declarative.impl

import com.intellij.codeInsight.hints.declarative.HintFormat
import com.intellij.codeInsight.hints.declarative.InlayActionData
import com.intellij.codeInsight.hints.declarative.InlayPayload
import com.intellij.codeInsight.hints.declarative.InlayPosition
import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.codeInsight.hints.declarative.PresentationTreeBuilder

class InlayTreeSinkImpl : InlayTreeSink {
  data class Hint(
    val position: InlayPosition,
    val payloads: List<InlayPayload>?,
    val tooltip: String?,
    val hintFormat: HintFormat,
    val texts: List<Pair<String, InlayActionData?>>,
  )

  val hints = ArrayList<Hint>()

  override fun addPresentation(
    position: InlayPosition,
    payloads: List<InlayPayload>?,
    tooltip: String?,
    hintFormat: HintFormat,
    builder: PresentationTreeBuilder.() -> Unit,
  ) {
    val texts = ArrayList<Pair<String, InlayActionData?>>()
    object : PresentationTreeBuilder {
      override fun text(text: String, actionData: InlayActionData?) {
        texts += text to actionData
      }
    }.builder()
    hints += Hint(position, payloads, tooltip, hintFormat, texts)
  }
}
