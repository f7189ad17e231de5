/*
 * Ignores its project and file arguments, which may be null, and returns a new
 * BlueprintSyntaxHighlighter on each call.
 */
package com.android.altlang.soong.editor.syntax

import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class BlueprintSyntaxHighlighterFactory : SyntaxHighlighterFactory() {
    override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): BlueprintSyntaxHighlighter =
        BlueprintSyntaxHighlighter()
}
