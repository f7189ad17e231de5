/*
 * Holds the extensions rs and rast that are grouped as Rust files.
 */
package com.android.altlang.rust

object FileTypeHelpers {
    val extensions = listOf("rs", "rast")
}
