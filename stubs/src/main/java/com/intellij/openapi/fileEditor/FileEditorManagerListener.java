// Stand-in for the host IDE's FileEditorManagerListener: told when editors open and close.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditorManagerListener {
  default void fileOpened(FileEditorManager source, VirtualFile file) {}

  default void fileClosed(FileEditorManager source, VirtualFile file) {}
}
