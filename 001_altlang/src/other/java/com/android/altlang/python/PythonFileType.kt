/*
 * Defines the Python file type as an OptionalLanguageFileType on PythonLanguage.INSTANCE, with
 * default extension py and the shared Python icon.
 */
package com.android.altlang.python

import com.android.altlang.lsp4ij.language.OptionalLanguageFileType
import javax.swing.Icon

object PythonFileType : OptionalLanguageFileType(PythonLanguage.INSTANCE) {
    override fun getName() = "Python File"

    override fun getDescription() = "Python language file"

    override fun getDefaultExtension() = "py"

    override fun getIcon(): Icon = PythonIcons.Python
}
