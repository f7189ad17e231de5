/*
 * Declares the optional Python file type for PythonLanguage.INSTANCE, with the default extension
 * py and the PythonIcons.Python icon.
 */
package com.android.altlang.python

import com.android.altlang.languages.optionalfiletype.OptionalLanguageFileType

import javax.swing.Icon

internal object PythonFileType :
    OptionalLanguageFileType(language = PythonLanguage.INSTANCE) {

    override fun getName(): String = "Python File"

    override fun getDescription(): String = "Python language file"

    override fun getDefaultExtension(): String = "py"

    override fun getIcon(): Icon = PythonIcons.Python
}
