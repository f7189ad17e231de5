// Stand-in for LSP4IJ's DocumentMatcher: decides whether a mapped file goes to the server.
package com.redhat.devtools.lsp4ij;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface DocumentMatcher {
  boolean match(VirtualFile file, Project project);
}
