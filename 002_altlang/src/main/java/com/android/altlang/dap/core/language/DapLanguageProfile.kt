/*
 * Describes a debuggable language by id, display name and file extensions. It matches files by
 * extension, ignoring case, and looks up an IntelliJ language for expression evaluation.
 */
package com.android.altlang.dap.core.language

import com.android.altlang.dap.core.session.DapRequestKind
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application

interface DapLanguageProfile {

    val id: String

    val displayName: String


    val fileExtensions: Set<String>

    /**
     * A file with no extension never matches. Entries in fileExtensions must be lowercase, because
     * only the file's extension is lowercased before the check.
     */
    fun isDebuggable(file: VirtualFile): Boolean =
        !file.isDirectory &&
            file.extension?.lowercase() in fileExtensions





    fun evaluatorLanguage(): Language? {
        // Returns null when no application is running, so FileTypeManager is never reached.
        if (application == null) return null
        val fileTypeManager = FileTypeManager.getInstance()
        for (ext in fileExtensions) {
            val lang = (fileTypeManager.getFileTypeByExtension(ext) as? LanguageFileType)?.language
            // The first extension, in set iteration order, that maps to a language file type other
            // than plain text wins.
            if (lang != null && lang != PlainTextLanguage.INSTANCE) return lang
        }
        return null
    }

    fun defaultRequestArgs(kind: DapRequestKind): Map<String, Any?> = emptyMap()
}
