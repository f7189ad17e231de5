package com.android.altlang.dap.runkit.ui

import com.android.altlang.dap.runkit.model.DapLaunchJson
import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.LanguageTextField
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Raw, editable view of the launch template's JSON.
 *
 * A `LanguageTextField` (JSON5/JSON when a project is given) inside a bordered wrapper whose height
 * follows the document's line count, up to [MAX_VISIBLE_LINES]; beyond that the editor scrolls.
 *
 * Edits are two-way: every document edit that parses is loaded back into [model] (tagged with this
 * field as the source so the field does not re-render itself), and model changes from other sources
 * re-render the field through [refreshFromModel]. While the text does not parse, [isTextValid] is
 * false and the validity listeners are told so.
 */
internal class DapLaunchJsonField(
  private val model: DapLaunchTemplateModel,
  project: Project? = null,
) : Disposable {

  val editorField: LanguageTextField = object : LanguageTextField(
    if (project != null) jsonLanguage() else null, project, "", false) {
    override fun createEditor(): EditorEx {
      val editor = super.createEditor()
      // Use the current UI theme's color scheme for the editor.
      editor.setColorsScheme(editor.createBoundColorSchemeDelegate(EditorColorsManager.getInstance().schemeForCurrentUITheme))
      editor.setVerticalScrollbarVisible(true)
      editor.setHorizontalScrollbarVisible(true)
      editor.settings.isLineNumbersShown = false
      // No extra lines or columns past the end of the text.
      editor.settings.additionalLinesCount = 0
      editor.settings.additionalColumnsCount = 0
      return editor
    }
  }

  private val wrapper = object : JPanel(BorderLayout()) {
    override fun getPreferredSize() = Dimension(JBUI.scale(PREFERRED_WIDTH), documentHeight())
    override fun getMinimumSize() = Dimension(JBUI.scale(MIN_WIDTH), documentHeight())
  }

  private var updatingFromModel = false

  /** Whether the editor text currently parses to a [DapLaunchJson] the model accepted. */
  var isTextValid: Boolean = true
    private set
  private val validityListeners = mutableListOf<(Boolean) -> Unit>()

  /**
   * onEdit loads the model with this field as owner. Skipping those changes keeps the user's own
   * formatting while typing, instead of swapping in the re-serialized text.
   */
  private val templateListener: (Any?) -> Unit = { owner ->
    if (owner !== this) refreshFromModel()
  }

  init {
    editorField.setFontInheritedFromLAF(false)
    editorField.placeholder = "The DAP launch request JSON"

    wrapper.border = JBUI.Borders.customLine(JBColor.border(), 1)
    wrapper.isOpaque = false
    wrapper.add(editorField, BorderLayout.CENTER)

    editorField.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // The wrapper's size follows the line count, so have the layout re-read it.
        wrapper.revalidate()
        onEdit()
      }
    })
    model.addListener(templateListener)
    refreshFromModel()
  }

  private fun documentHeight(): Int {
    // Before the editor exists, the font's height stands in.
    val lineHeight = editorField.editor?.lineHeight
      ?: editorField.getFontMetrics(editorField.font).height
    // An empty document still reserves one line. Example: 17px lines and 30 lines clamp to 24,
    // giving 408 plus 12 scaled padding.
    return lineHeight * editorField.document.lineCount.coerceIn(1, MAX_VISIBLE_LINES) + JBUI.scale(12)
  }

  /** Re-serialize the model's template into the field (skipped when the text is already current). */
  fun refreshFromModel() {
    // Setting the text fires documentChanged; this flag makes onEdit ignore it so the model's own
    // text is not parsed back into it. The finally block clears it even if serializing throws.
    updatingFromModel = true
    try {
      val normalized = DapLaunchJson.serialize(model.template())
      // Equal text is left alone so no document event fires.
      if (editorField.text != normalized) {
        editorField.text = normalized
      }
      // Text just serialized from the model counts as valid, clearing any earlier parse error.
      updateValidity(true)
    } finally {
      updatingFromModel = false
    }
  }

  fun getText(): String = editorField.text

  fun component(): JComponent = wrapper

  fun addValidityListener(listener: (Boolean) -> Unit) {
    validityListeners.add(listener)
  }

  override fun dispose() {
    model.removeListener(templateListener)
  }

  private fun onEdit() {
    if (updatingFromModel) return
    val parsed = try {
      DapLaunchJson.parse(editorField.text)
    } catch (e: IllegalArgumentException) {
      // Malformed JSON: leave the model untouched and mark the text invalid.
      updateValidity(false)
      return
    }
    model.load(parsed, this)
    updateValidity(true)
  }

  private fun updateValidity(valid: Boolean) {
    // Listeners hear only changes of state, not every edit.
    if (isTextValid == valid) return
    isTextValid = valid
    // Loops over a copy so a listener may add another listener during the call.
    validityListeners.toList().forEach { it(valid) }
  }

  private companion object {
    /** The editor's line count drives its preferred height, clamped to this many lines before
     *  scrolling instead. */
    const val MAX_VISIBLE_LINES = 24
    const val PREFERRED_WIDTH = 420
    const val MIN_WIDTH = 200

    /**
     * With neither language registered this is null and the field edits plain text.
     */
    fun jsonLanguage(): Language? =
      Language.findLanguageByID("JSON5") ?: Language.findLanguageByID("JSON")
  }
}
