// Stand-in for the IDE's PairedBraceMatcher: a language's brace pairs.
package com.intellij.lang;

import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

public interface PairedBraceMatcher {
  BracePair[] getPairs();

  boolean isPairedBracesAllowedBeforeType(IElementType lbraceType, IElementType contextType);

  int getCodeConstructStart(PsiFile file, int openingBraceOffset);
}
