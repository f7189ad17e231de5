// Stand-in for the IDE's PsiPlainTextFile: the PSI of a file that has no parser, its text one leaf.
package com.intellij.psi;

public interface PsiPlainTextFile extends PsiFile {
}
