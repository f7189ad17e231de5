/*
 * Lists the file extensions, without leading dots, that are treated as Go.
 */
package com.android.altlang.go

object FileTypeHelpers {
    val extensions = listOf("go")
}
