// Stand-in for the host IDE's Kotlin UI DSL: a panel of labelled rows of cells, laid out with Swing.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JTextField

class Panel internal constructor(private val target: DialogPanel) {
  private var rows = 0

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(target, rows++)
    if (label != null) row.cell(JLabel(label))
    row.init()
    return row
  }
}

class Row internal constructor(private val target: DialogPanel, private val index: Int) {
  private var columns = 0

  fun <T : JComponent> cell(component: T): Cell<T> {
    target.add(component, GridBagConstraints().apply { gridx = columns++; gridy = index; anchor = GridBagConstraints.WEST })
    return Cell(component)
  }
}

class Cell<out T : JComponent> internal constructor(val component: T)

/** The field's width in columns. */
fun <T : JTextField> Cell<T>.columns(columns: Int): Cell<T> = apply { component.columns = columns }

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel(GridBagLayout()).also { Panel(it).init() }
