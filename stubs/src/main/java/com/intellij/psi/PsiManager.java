// Stand-in for the IDE's PsiManager: the PSI of a project's files, one PsiFile per file content.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class PsiManager {
  private static final Map<Project, PsiManager> MANAGERS = new WeakHashMap<>();

  private final Project project;
  private final Map<String, FileViewProvider> providers = new ConcurrentHashMap<>();

  private PsiManager(Project project) {
    this.project = project;
  }

  public static PsiManager getInstance(Project project) {
    synchronized (MANAGERS) {
      return MANAGERS.computeIfAbsent(project, PsiManager::new);
    }
  }

  public Project getProject() {
    return project;
  }

  /**
   * The PSI of a file of a language type, parsed again when its content has changed (plain-text PSI
   * for a language without a parser definition); null for directories and files without a language.
   */
  public PsiFile findFile(VirtualFile file) {
    if (file.isDirectory()) return null;
    FileType type = file.getFileType();
    if (!(type instanceof LanguageFileType)) return null;
    Language language = ((LanguageFileType)type).getLanguage();
    String text;
    try {
      text = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    FileViewProvider provider = providers.compute(file.getPath(), (path, old) ->
      old != null && old.getContents().toString().equals(text) ? old : new FileViewProvider(this, file, text, language));
    return provider.getPsi(language);
  }
}
