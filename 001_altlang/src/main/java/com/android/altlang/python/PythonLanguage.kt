/*
 * Provides one shared Python language. INSTANCE reuses a language already registered under the ID
 * Python and creates its own only when none exists.
 */
package com.android.altlang.python

import com.intellij.lang.Language

class PythonLanguage private constructor() : Language("Python") {

    override fun getDisplayName(): String {
        return "Python"
    }

    companion object {
        val INSTANCE: Language by lazy { Language.findLanguageByID("Python") ?: PythonLanguage() }
    }

}
