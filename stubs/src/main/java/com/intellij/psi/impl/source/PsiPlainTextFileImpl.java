// Stand-in for the IDE's PsiPlainTextFileImpl: a file of plain-text PSI (one PLAIN_TEXT leaf), made
// for files whose language has no parser definition.
package com.intellij.psi.impl.source;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PlainTextTokenTypes;
import com.intellij.psi.PsiPlainTextFile;
import com.intellij.psi.impl.source.tree.TreeElement;

public class PsiPlainTextFileImpl extends PsiFileBase implements PsiPlainTextFile {
  private TreeElement root;

  public PsiPlainTextFileImpl(FileViewProvider viewProvider) {
    super(viewProvider, PlainTextLanguage.INSTANCE);
  }

  @Override
  public synchronized ASTNode getNode() {
    if (root == null) {
      CharSequence text = getViewProvider().getContents();
      root = new TreeElement(PlainTextTokenTypes.PLAIN_TEXT, true, null, 0, text.length(), text, null);
      root.setPsi(this);
    }
    return root;
  }
}
