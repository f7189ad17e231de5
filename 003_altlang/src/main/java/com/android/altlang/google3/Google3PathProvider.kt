/*
 * Extension contract for recognizing files and optionally mapping them to a path; a null from
 * getGoogle3Path means no mapping.
 */
package com.android.altlang.google3

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

interface Google3PathProvider {
    fun isGoogle3File(file: VirtualFile, project: Project): Boolean

    fun getGoogle3Path(file: VirtualFile, project: Project): Path?
}
