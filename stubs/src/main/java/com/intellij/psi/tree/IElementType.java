// Stand-in for the IDE's IElementType: the type of a token or tree node, compared by identity.
package com.intellij.psi.tree;

import com.intellij.lang.Language;

public class IElementType {
  private final String debugName;
  private final Language language;

  public IElementType(String debugName, Language language) {
    this.debugName = debugName;
    this.language = language == null ? Language.ANY : language;
  }

  public Language getLanguage() {
    return language;
  }

  @Override
  public String toString() {
    return debugName;
  }
}
