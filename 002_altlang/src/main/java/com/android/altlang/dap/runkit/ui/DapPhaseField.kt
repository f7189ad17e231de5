package com.android.altlang.dap.runkit.ui

import com.android.altlang.dap.runkit.cards.DapCardResolver
import com.android.altlang.dap.runkit.cards.DapCommandPhase
import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel
import com.intellij.ide.setToolTipText
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * One expandable text field for a single command phase of the launch template.
 *
 * Commands are edited as a single ";"-joined string. A command may itself contain a
 * literal ";", so a phase holding any such command cannot round-trip through the joined
 * string: the field is then read-only and directs the user to the JSON form.
 */
internal class DapPhaseField(
  private val model: DapLaunchTemplateModel,
  val phase: DapCommandPhase,
) : JPanel(BorderLayout()), Disposable {

  /** True while the text is being set programmatically, so the document listener ignores it. */
  private var updatingFromModel = false

  /**
   * The parser (first lambda) turns popup text into a list; the joiner (second) renders the list
   * back, dropping blank entries.
   */
  val textField: ExpandableTextField = object : ExpandableTextField(
    { text ->
      // A phase holding a command with a literal ";" cannot round-trip through a joined
      // string, so keep the model's commands whole instead of re-splitting the text.
      val current = DapCardResolver.phaseList(model.template(), phase.key)
      if (current.any { it.contains(';') }) current.toMutableList()
      else splitCommands(text).toMutableList()
    },
    { commands -> joinCommands(commands.filter { it.isNotBlank() }) }
  ) {
    // Applying the monospaced font needs a running application; skip it otherwise.
    override fun setMonospaced(monospaced: Boolean) {
      if (ApplicationManager.getApplication() != null) super.setMonospaced(monospaced)
    }

    // Direct text writes (e.g. toggling the expanded view) are set with the listener
    // suppressed; a write made outside a model update is then committed once via onEdit().
    override fun setText(t: String?) {
      if (t == text) return  // no-op rewrite: nothing to commit
      // Keep the caller's flag so a write nested inside refresh() stays suppressed and is not
      // committed back to the model.
      val wasUpdating = updatingFromModel
      updatingFromModel = true
      try {
        // Swing replaces text as a remove followed by an insert, so an unsuppressed listener would
        // first commit an empty phase.
        super.setText(t)
      } finally {
        updatingFromModel = wasUpdating
      }
      // One commit for the whole replacement, and only when no model update is in progress.
      if (!wasUpdating) onEdit()
    }
  }

  /**
   * onEdit() passes this field as the source, so its own writes do not re-render the text
   * mid-typing and move the caret.
   */
  private val templateListener: (Any?) -> Unit = { source -> if (source !== this) refresh() }

  init {
    textField.setToolTipText(HtmlChunk.text(phase.description))
    textField.emptyText.text = phase.description
    if (ApplicationManager.getApplication() != null) {
      textField.font = EditorUtil.getEditorFont(JBUI.Fonts.label().size)
    }
    add(LabeledComponent.create(textField, "${phase.displayName}:", BorderLayout.WEST), BorderLayout.CENTER)

    textField.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = onEdit()
      override fun removeUpdate(e: DocumentEvent) = onEdit()
      override fun changedUpdate(e: DocumentEvent) = onEdit()
    })

    model.addListener(templateListener)
    // Populate from the current template; the listener registered above is removed again in
    // dispose().
    refresh()
  }

  override fun dispose() = model.removeListener(templateListener)

  // User edited the field -> write the commands back through the model.
  // A no-op while we are the ones populating the field or it is read-only.
  private fun onEdit() {
    // A read-only field holds a phase with ";" inside a command, which splitting would corrupt.
    if (updatingFromModel || !textField.isEditable) return
    val commands = splitCommands(textField.text)
    // Never commit unless the reconstructed list actually differs.
    if (joinCommands(commands) == joinCommands(DapCardResolver.phaseList(model.template(), phase.key))) return
    DapCardResolver.writePhaseList(model, phase.key, commands, this)
  }

  // Model/template changed -> re-render, deciding read-only from the model rather than
  // by re-splitting the text.
  private fun refresh() {
    val commands = DapCardResolver.phaseList(model.template(), phase.key)
    // Read-only is decided from the model's commands, because text containing ";" is always split.
    val editable = commands.none { it.contains(';') }
    textField.isEditable = editable
    textField.setToolTipText(HtmlChunk.text(if (editable)
      phase.description
    else
      "${phase.description} (contains ';' — edit in the DAP Settings JSON below)"))
    val text = joinCommands(commands)
    // Skipping identical text avoids a caret reset and a redundant document event.
    if (textField.text != text) {
      updatingFromModel = true
      try {
        textField.text = text
      } finally {
        updatingFromModel = false
      }
    }
  }

  private companion object {
    /** Split on ';', trimming each entry and dropping empty ones. */
    fun splitCommands(text: String): List<String> =
      text.split(';').map { it.trim() }.filter { it.isNotEmpty() }

    /** Joins commands with "; ". */
    fun joinCommands(commands: List<String>): String = commands.joinToString("; ")
  }
}
