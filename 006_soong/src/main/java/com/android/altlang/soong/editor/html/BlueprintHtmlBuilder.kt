/*
 * Builds an HTML fragment step by step for editor popups and tooltips. The opening html tag is
 * written at construction, but the closing tag is added only when the text is read out, so the
 * builder can take more appends after each read. Styled text takes its colour and its bold and
 * italic flags from the global editor colour scheme and is wrapped in a span. Every append returns
 * the builder, so calls can be chained.
 */
package com.android.altlang.soong.editor.html

import com.android.altlang.soong.SoongIcon
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import java.awt.Color
import java.awt.Font
import javax.swing.Icon

class BlueprintHtmlBuilder {

  private val sb = StringBuilder()

  init {
    sb.append("<html>")
  }

  fun appendByteHex(value: Int): BlueprintHtmlBuilder {
    // Values outside 0 to 255 throw IllegalArgumentException. For example, 200 gives "C8": the
    // high nibble 12 maps to C and the low nibble 8 maps to 8.
    require(value in 0..<256)
    sb.append(HEX_CHARS[(value shr 4)])
    sb.append(HEX_CHARS[(value and 0xF)])
    return this
  }

  fun appendHex(color: Color): BlueprintHtmlBuilder {
    sb.append('#')
    appendByteHex(color.red)
    appendByteHex(color.green)
    appendByteHex(color.blue)
    return this
  }

  fun append(
    text: String,
    textAttributesKey: TextAttributesKey,
    family: String? = null
  ): BlueprintHtmlBuilder {
    val scheme = EditorColorsManager.getInstance().globalScheme
    val ta = scheme.getAttributes(textAttributesKey)
    // A key without attributes or foreground colour in the scheme gets no colour.
    val fg = ta?.foregroundColor
    val ft = ta?.fontType ?: Font.PLAIN

    sb.append("<span style='")
    if (fg != null) {
      sb.append("color:")
      appendHex(fg)
      sb.append(";")
    }
    // Font type is a bit mask, so bold and italic are tested on their own and can both apply.
    if ((ft and Font.BOLD) != 0) {
      sb.append("font-weight:bold;")
    }
    if ((ft and Font.ITALIC) != 0) {
      sb.append("font-style:italic;")
    }
    if (family != null) {
      sb.append("font-family:")
      sb.append(family)
    }
    sb.append("'>")
    sb.append(text)
    sb.append("</span>")
    return this
  }

  fun append(icon: Icon): BlueprintHtmlBuilder {
    // Any Icon that is not a SoongIcon makes this cast throw ClassCastException.
    val bpIcon = icon as SoongIcon

    // Explicitly use `&ensp;` after the icon.
    this.append("<icon src=\"${bpIcon.qualifiedName}\"/>&ensp;")
    return this
  }

  fun append(string: String): BlueprintHtmlBuilder {
    sb.append(string)
    return this
  }

  override fun toString(): String {
    // The closing tag is added to a copy and not to sb, so later appends still land inside the
    // html element.
    return sb.toString() + "</html>"
  }

  companion object {
    private const val HEX_CHARS = "0123456789ABCDEF"
  }
}
