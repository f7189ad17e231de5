// Stand-in for the IDE's OpenFileDescriptor: a place in a file to navigate to. Navigating opens the
// file in an editor; the stand-in's editors have no caret to put at the offset.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor {
  private final Project project;
  private final VirtualFile file;

  public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
    this.project = project;
    this.file = file;
  }

  public void navigate(boolean requestFocus) {
    FileEditorManager.getInstance(project).openFile(file, requestFocus);
  }
}
