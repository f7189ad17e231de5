/*
 * Loads the Rust icon by absolute resource path through RustIcons' class. @JvmField exposes it as
 * a plain static field.
 */
package com.android.altlang.rust

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon
import kotlin.jvm.JvmField

object RustIcons {
    @JvmField val Rust: Icon = IconLoader.getIcon("/icons/rust.svg", RustIcons::class.java)
}
