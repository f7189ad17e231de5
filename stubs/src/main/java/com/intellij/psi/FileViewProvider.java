// Stand-in for the IDE's FileViewProvider: a file's text and its PSI in the file's language.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiPlainTextFileImpl;

public class FileViewProvider {
  private final PsiManager manager;
  private final VirtualFile virtualFile;
  private final CharSequence contents;
  private final Language baseLanguage;
  private PsiFile psi;

  public FileViewProvider(PsiManager manager, VirtualFile virtualFile, CharSequence contents, Language baseLanguage) {
    this.manager = manager;
    this.virtualFile = virtualFile;
    this.contents = contents;
    this.baseLanguage = baseLanguage;
  }

  public PsiManager getManager() {
    return manager;
  }

  public VirtualFile getVirtualFile() {
    return virtualFile;
  }

  public CharSequence getContents() {
    return contents;
  }

  public Language getBaseLanguage() {
    return baseLanguage;
  }

  /** The file's PSI, made by the language's parser definition; plain-text PSI without one. */
  public synchronized PsiFile getPsi(Language language) {
    if (psi == null && language == baseLanguage) {
      ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(language);
      psi = definition != null ? definition.createFile(this) : new PsiPlainTextFileImpl(this);
    }
    return language == baseLanguage ? psi : null;
  }
}
