/*
 * Holds one command-line argument for the language server, read from the value attribute of each
 * registration on EP_NAME.
 */
package com.android.altlang.google3

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.xmlb.annotations.Attribute

class CiderLspOption {
    companion object {
        val EP_NAME =
            ExtensionPointName.create<CiderLspOption>("com.android.altlang.google3.ciderLspOption")
    }

    @Attribute(value = "value")
    var value: String = ""
}
