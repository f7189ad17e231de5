// Stand-in for the IDE's PsiComment: a comment leaf.
package com.intellij.psi;

public interface PsiComment extends PsiElement {
}
