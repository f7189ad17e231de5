package com.android.altlang.vsidl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlin.time.Duration.Companion.seconds

/**
 * Grace period before an idle `vsidlc` server is cleaned up.
 */
private val CLEANUP_DELAY = 5.seconds

/**
 * `true` iff no file in [openFiles] is a `.vsidl` document belonging to [project].
 */
fun isVsidlServerIdle(project: Project, openFiles: Collection<VirtualFile>): Boolean =
  openFiles.none { file -> matchVsidlDocument(project, file) }
