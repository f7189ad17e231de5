/*
 * Answers isGoogle3File with a fixed path prefix check and never maps a path, so descriptors fall
 * back to other providers or the default URI.
 */
package com.android.altlang.google3

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

class DefaultGoogle3PathProvider : Google3PathProvider {
    override fun isGoogle3File(file: VirtualFile, project: Project): Boolean {
        return file.path.startsWith("/google/src/cloud/")
    }

    override fun getGoogle3Path(file: VirtualFile, project: Project): Path? {
        return null
    }
}
