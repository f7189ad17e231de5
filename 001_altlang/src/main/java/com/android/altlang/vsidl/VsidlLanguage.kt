/*
 * Declares the vsidl language as one shared INSTANCE that the file type refers to.
 */
package com.android.altlang.vsidl

import com.intellij.lang.Language

class VsidlLanguage : Language("vsidl") {
    companion object {
        @JvmStatic
        val INSTANCE = VsidlLanguage()
    }
}
