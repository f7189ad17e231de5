/*
 * Lets registrations declare which file extensions the language server handles, as a
 * semicolon-separated extensions attribute.
 */
package com.android.altlang.google3

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.xmlb.annotations.Attribute

class CiderLspSupportFileProvider {
    companion object {
        val EP_NAME =
            ExtensionPointName.create<CiderLspSupportFileProvider>(
                "com.android.altlang.google3.ciderLspSupportFileProvider"
            )
    }

    @Attribute(value = "extensions") var extensions: String = ""

    /**
     * Splits on semicolons, trims and drops blanks, so " cc; h;; " gives [cc, h].
     */
    fun getSupportedExtensions(): List<String> {
        return extensions.split(";").map { it.trim() }.filter { it.isNotEmpty() }
    }
}
