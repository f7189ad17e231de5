/*
 * Loads the VSIDL file icon once from the plugin resources, using this class's loader.
 */
package com.android.altlang.vsidl

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object VsidlIcons {

    @JvmStatic
    val FILE: Icon = IconLoader.getIcon("/icons/vsidl.svg", VsidlIcons::class.java.classLoader)
}
