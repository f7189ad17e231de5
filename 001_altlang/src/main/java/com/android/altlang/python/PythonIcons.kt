/*
 * Loads the Python icon through the plugin's class loader, once, when PythonIcons is first used.
 */
package com.android.altlang.python

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object PythonIcons {
    private fun load(path: String) = IconLoader.getIcon(path, PythonIcons::class.java.classLoader)

    val Python: Icon = load("icons/python.svg")
}
