/*
 * Holds the extensions py, pyi and pyw that are grouped as Python files.
 */
package com.android.altlang.python

object FileTypeHelpers {
    val extensions = listOf("py", "pyi", "pyw")
}
