// Stand-in for the host IDE's LanguageTextField: an EditorTextField for text of a language (null for
// plain text).
package com.intellij.ui;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public class LanguageTextField extends EditorTextField {
  public LanguageTextField(Language language, Project project, String value, boolean oneLineMode) {
    super(value, project);
  }
}
