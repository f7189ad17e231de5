/*
 * Watches for closed editor tabs and asks the project's VsidlServerCleanup service to schedule a
 * debounced idle check.
 */
package com.android.altlang.vsidl

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile

class VsidlEditorListener : FileEditorManagerListener {
  override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
    // Only the extension is checked here, and the cleanup service decides whether to stop clients.
    if (file.extension == VSIDL_EXTENSION) {
      source.project.service<VsidlServerCleanup>().schedule()
    }
  }
}
