// Stand-in for the IDE's LanguageExtension: the extensions of one extension point registered for a
// language, matched by the language ID in their "language" attribute.
package com.intellij.lang;

import com.intellij.openapi.extensions.ExtensionPointName;
import java.util.ArrayList;
import java.util.List;

public class LanguageExtension<T> {
  private final ExtensionPointName<LanguageExtensionPoint<T>> name;

  public LanguageExtension(String epName) {
    name = ExtensionPointName.create(epName);
  }

  /** The first extension registered for the language, or null. */
  public T forLanguage(Language language) {
    List<T> all = allForLanguage(language);
    return all.isEmpty() ? null : all.get(0);
  }

  public List<T> allForLanguage(Language language) {
    List<T> result = new ArrayList<>();
    for (LanguageExtensionPoint<T> point : name.getExtensionList()) {
      // A registration for language "any" counts for every language, as the ANY language's.
      if (language.getID().equals(point.language) || language == Language.ANY && "any".equals(point.language)) {
        result.add(point.getInstance());
      }
    }
    return result;
  }

  /** Those for the language, then those registered for any language. */
  public List<T> allForLanguageOrAny(Language language) {
    List<T> result = allForLanguage(language);
    result.addAll(allForLanguage(Language.ANY));
    return result;
  }
}
