/*
 * Loads icon resources through this object's own class loader, so files bundled with the plugin
 * resolve.
 */
package com.android.altlang.go

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object GoIcons {
    private fun load(path: String): Icon {
        return IconLoader.getIcon(path, GoIcons::class.java.classLoader)
    }

    val go: Icon = load("icons/go.svg")
}
