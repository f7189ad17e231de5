/*
 * Limits this server to files whose path starts with a fixed cloud workspace prefix and whose file
 * type opts in to the "ciderlsp" language services.
 */
package com.android.altlang.google3

import com.android.altlang.languages.optionalfiletype.supportsLanguageServices
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.redhat.devtools.lsp4ij.AbstractDocumentMatcher

@Suppress("UnstableApiUsage")
internal open class Google3DocumentMatcher : AbstractDocumentMatcher() {
    override fun match(file: VirtualFile, project: Project): Boolean =
        file.path.startsWith("/google/src/cloud/") &&
            file.supportsLanguageServices("ciderlsp")
}
