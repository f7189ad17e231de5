/*
 * Builds an HTML fragment in which each piece of text is styled with the colour and bold or italic
 * style that the global editor colour scheme gives its text attributes key. toString adds the
 * closing tag without changing the buffer, so appends can continue afterwards.
 */
package com.android.altlang.soong.editor.html

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.ui.ColorUtil
import java.awt.Font

class BlueprintHtmlBuilder {
  private val sb = StringBuilder()

  init {
    sb.append("<html>")
  }

  fun append(text: String, textAttributesKey: TextAttributesKey, family: String? = null) =
    apply {
      // A key without attributes or foreground colour in the global scheme gets no colour.
      val ta = EditorColorsManager.getInstance().globalScheme.getAttributes(textAttributesKey)
      val fg = ta?.foregroundColor
      val color = if (fg != null) "color:${ColorUtil.toHtmlColor(fg)};" else ""
      val fontType = ta?.fontType ?: Font.PLAIN

      // This calls the builder's own string append, so the span goes into the same buffer.
      append("<span style='$color")

      // The font type is a bit mask, so a value of 3 (BOLD|ITALIC) emits both style rules.
      if (fontType and Font.BOLD != 0) {
        append("font-weight:bold;")
      }
      if (fontType and Font.ITALIC != 0) {
        append("font-style:italic;")
      }
      if (family != null) {
        append("font-family: $family")
      }
      append("'>$text</span>")
    }

  fun append(string: String) = apply { sb.append(string) }

  override fun toString() = "$sb</html>"
}
