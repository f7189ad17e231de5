/*
 * Wraps an SVG icon loaded through IconLoader, forwarding painting and size to it and exposing a
 * dotted reference string.
 */
package com.android.altlang.soong

import com.intellij.openapi.util.IconLoader
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class SoongIcon(val name: String) : Icon {
  private val inner: Icon

  init {
    // The path is resolved relative to SoongIcons' class, so "Blueprint" loads "blueprint.svg".
    inner = IconLoader.getIcon("${name.lowercase()}.svg", SoongIcons::class.java)
  }

  val qualifiedName: String
    get() = "${SoongIcons::class.qualifiedName}.${name}"

  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {
    inner.paintIcon(c, g, x, y)
  }

  override fun getIconWidth() = inner.iconWidth
  override fun getIconHeight() = inner.iconHeight
}
