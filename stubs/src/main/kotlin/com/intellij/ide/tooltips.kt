// Stand-in for the host IDE's tooltip helper: a component's tooltip from an HTML chunk.
package com.intellij.ide

import com.intellij.openapi.util.text.HtmlChunk
import javax.swing.JComponent

fun JComponent.setToolTipText(text: HtmlChunk?) {
  toolTipText = text?.let { "<html>$it</html>" }
}
