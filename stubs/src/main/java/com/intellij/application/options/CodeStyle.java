// Stand-in for the IDE's CodeStyle: each project's code style settings, per language, made with
// their defaults on first use.
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class CodeStyle {
  private static final Map<Project, Map<Language, CommonCodeStyleSettings>> SETTINGS = new WeakHashMap<>();

  private CodeStyle() {}

  public static synchronized CommonCodeStyleSettings getLanguageSettings(PsiFile file, Language language) {
    return SETTINGS.computeIfAbsent(file.getProject(), p -> new HashMap<>()).computeIfAbsent(language, l -> new CommonCodeStyleSettings());
  }
}
