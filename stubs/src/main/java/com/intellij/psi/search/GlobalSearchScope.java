// Stand-in for the IDE's GlobalSearchScope: the files under the project's content roots.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.FileBasedIndexImpl;

public class GlobalSearchScope {
  /** The scope that holds no file. */
  public static final GlobalSearchScope EMPTY_SCOPE = new GlobalSearchScope(null) {
    @Override
    public boolean contains(VirtualFile file) {
      return false;
    }
  };

  private final Project project;

  protected GlobalSearchScope(Project project) {
    this.project = project;
  }

  public static GlobalSearchScope allScope(Project project) {
    return new GlobalSearchScope(project);
  }

  public Project getProject() {
    return project;
  }

  public boolean contains(VirtualFile file) {
    return FileBasedIndexImpl.isInContent(project, file);
  }
}
