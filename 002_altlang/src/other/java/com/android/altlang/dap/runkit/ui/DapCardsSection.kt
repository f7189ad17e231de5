package com.android.altlang.dap.runkit.ui

import com.android.altlang.dap.runkit.cards.DapCardContext
import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.TitledSeparator
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * A titled separator above [DapCardsRow]. The separator shows the current card set's group title,
 * falling back to "Debugger Options" when the set has none.
 */
internal class DapCardsSection(
  model: DapLaunchTemplateModel,
  contextSupplier: () -> DapCardContext,
  jsonValiditySupplier: () -> Boolean = { true },
) : JPanel(BorderLayout()), Disposable {

  val cardsRow = DapCardsRow(model, contextSupplier, jsonValiditySupplier)
  private val separator = TitledSeparator(FALLBACK_TITLE)

  init {
    add(separator, BorderLayout.NORTH)
    add(cardsRow, BorderLayout.CENTER)
    // Sets the real title from the starting card set; the fallback given to the separator covers
    // only the gap until here.
    refreshTitle()
  }

  /** Rebuild the cards and refresh the label. */
  fun refresh() {
    cardsRow.refresh()
    // Runs after the rebuild so the title matches the new card set.
    refreshTitle()
  }

  private fun refreshTitle() {
    separator.setText(cardsRow.currentCardSet().groupTitle ?: FALLBACK_TITLE)
  }

  override fun dispose() {
    // Disposing the section also disposes the row, so owners register only the section.
    Disposer.dispose(cardsRow)
  }

  private companion object {
    const val FALLBACK_TITLE = "Debugger Options"
  }
}
