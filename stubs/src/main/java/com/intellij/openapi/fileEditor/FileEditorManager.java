// Stand-in for the host IDE's FileEditorManager: the files open in editors, the last opened
// one selected; opening and closing tell the project's FileEditorManagerListeners.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.serviceContainer.ComponentManagerImpl;
import java.util.ArrayList;
import java.util.List;

public class FileEditorManager {
  private final Project myProject;
  private final List<VirtualFile> myOpenFiles = new ArrayList<>();
  private VirtualFile mySelected;

  public FileEditorManager(Project project) {
    myProject = project;
  }

  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManager.class);
  }

  public Project getProject() {
    return myProject;
  }

  /**
   * Returns nothing and creates no editors, unlike the platform's openFile, which returns the
   * FileEditor array; here the file is only recorded as open and selected.
   */
  public void openFile(VirtualFile file, boolean focusEditor) {
    if (!myOpenFiles.contains(file)) myOpenFiles.add(file);
    mySelected = file;
    for (FileEditorManagerListener listener : listeners()) listener.fileOpened(this, file);
  }

  public void closeFile(VirtualFile file) {
    if (!myOpenFiles.remove(file)) return;
    if (file.equals(mySelected)) mySelected = myOpenFiles.isEmpty() ? null : myOpenFiles.get(myOpenFiles.size() - 1);
    for (FileEditorManagerListener listener : listeners()) listener.fileClosed(this, file);
  }

  public VirtualFile[] getOpenFiles() {
    return myOpenFiles.toArray(new VirtualFile[0]);
  }

  public VirtualFile[] getSelectedFiles() {
    return mySelected == null ? new VirtualFile[0] : new VirtualFile[]{mySelected};
  }

  private List<FileEditorManagerListener> listeners() {
    return new ArrayList<>(((ComponentManagerImpl)myProject).getListeners(FileEditorManagerListener.class));
  }
}
