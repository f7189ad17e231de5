package com.android.altlang.dap.runkit.ui

import com.android.altlang.dap.runkit.cards.DapCardDescriptor
import com.android.altlang.dap.runkit.cards.DapCommandCard
import com.android.altlang.dap.runkit.cards.DapCommandPhase
import com.android.altlang.dap.runkit.cards.DapPropertyCard
import com.android.altlang.dap.runkit.model.DapLaunchJson
import com.intellij.openapi.util.text.StringUtil

/**
 * HTML tooltip body for a card: its title, description and category, followed by a `<code>` preview
 * of what the card contributes (the property as JSON, or the command with its active phase).
 */
internal fun cardTooltipHtml(
  card: DapCardDescriptor,
  phases: List<DapCommandPhase>,
  activePhaseKey: String?,
): String {
  // A command card shows the active phase, or its default phase when none is active. A key
  // matching no phase adds no suffix, so only the command shows.
  val preview = when (card) {
    is DapPropertyCard -> "${DapLaunchJson.serializeValue(card.key)}: ${DapLaunchJson.serializeValue(card.activeValue)}"
    is DapCommandCard -> card.canonicalCommand + (phases.firstOrNull { it.key == (activePhaseKey ?: card.defaultPhaseKey) }?.displayName?.let { " — $it" } ?: "")
  }
  // Every part is XML-escaped, so a "<" or "&" in a title or JSON preview shows as text, not
  // markup.
  return "<html><b>${escapeTooltipHtml(card.title)}</b><br>" +
    "${escapeTooltipHtml(card.description)}<br>" +
    "<i>${escapeTooltipHtml(card.category.displayName)}</i><br>" +
    "<code>${escapeTooltipHtml(preview)}</code></html>"
}

private fun escapeTooltipHtml(text: String): String = StringUtil.escapeXmlEntities(text)
