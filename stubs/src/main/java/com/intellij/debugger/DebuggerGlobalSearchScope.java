// Stand-in for the IDE's Java debugger: the scope in which a session looks for sources.
package com.intellij.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

public class DebuggerGlobalSearchScope extends GlobalSearchScope {
  private final GlobalSearchScope myDelegate;

  public DebuggerGlobalSearchScope(GlobalSearchScope delegate, Project project) {
    super(project);
    myDelegate = delegate;
  }

  @Override
  public boolean contains(VirtualFile file) {
    return myDelegate.contains(file);
  }
}
