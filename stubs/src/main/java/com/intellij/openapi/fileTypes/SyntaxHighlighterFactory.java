// Stand-in for the IDE's SyntaxHighlighterFactory: creates a file's highlighter; the static form
// asks the factory registered for the language.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class SyntaxHighlighterFactory {
  private static final LanguageExtension<SyntaxHighlighterFactory> FACTORIES =
    new LanguageExtension<>("com.intellij.lang.syntaxHighlighterFactory");

  public static SyntaxHighlighter getSyntaxHighlighter(Language language, Project project, VirtualFile file) {
    SyntaxHighlighterFactory factory = FACTORIES.forLanguage(language);
    return factory == null ? null : factory.getSyntaxHighlighter(project, file);
  }

  /** The highlighter of [fileType]'s language; none for a file type without a language. */
  public static SyntaxHighlighter getSyntaxHighlighter(FileType fileType, Project project, VirtualFile file) {
    return fileType instanceof LanguageFileType languageFileType ? getSyntaxHighlighter(languageFileType.getLanguage(), project, file) : null;
  }

  public abstract SyntaxHighlighter getSyntaxHighlighter(Project project, VirtualFile virtualFile);
}
