// Stand-in for LSP4IJ's LSPSemanticTokensFeature: whether semantic tokens are asked for a file.
package com.redhat.devtools.lsp4ij.client.features;

import com.intellij.psi.PsiFile;

public class LSPSemanticTokensFeature {
  public boolean isSupported(PsiFile file) {
    return true;
  }

  public boolean isSemanticTokensSupported(PsiFile file) {
    return true;
  }
}
