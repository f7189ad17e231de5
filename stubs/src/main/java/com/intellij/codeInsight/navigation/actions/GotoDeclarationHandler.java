// Stand-in for the IDE's GotoDeclarationHandler: the targets of "Go to Declaration" at an element.
package com.intellij.codeInsight.navigation.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public interface GotoDeclarationHandler {
  PsiElement[] getGotoDeclarationTargets(PsiElement sourceElement, int offset, Editor editor);
}
