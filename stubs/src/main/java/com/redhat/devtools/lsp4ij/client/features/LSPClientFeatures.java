// Stand-in for LSP4IJ's LSPClientFeatures: hooks into what the client sends.
package com.redhat.devtools.lsp4ij.client.features;

import org.eclipse.lsp4j.InitializeParams;

public class LSPClientFeatures {
  private LSPSemanticTokensFeature mySemanticTokensFeature = new LSPSemanticTokensFeature();

  public LSPSemanticTokensFeature getSemanticTokensFeature() {
    return mySemanticTokensFeature;
  }

  public final LSPClientFeatures setSemanticTokensFeature(LSPSemanticTokensFeature semanticTokensFeature) {
    mySemanticTokensFeature = semanticTokensFeature;
    return this;
  }

  /** Called with the initialize request's parameters before they are sent. */
  public void initializeParams(InitializeParams initializeParams) {
  }
}
