// Stand-in for the host IDE's Language: a registry of languages by ID.
package com.intellij.lang;

import com.intellij.openapi.fileTypes.LanguageFileType;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers each language by ID when it is constructed, throwing when an instance of another class
 * already holds that ID, and finds languages by ID or by MIME type.
 */
public abstract class Language {
  private static final Map<String, Language> REGISTERED = new ConcurrentHashMap<>();

  public static final Language ANY = new Language("") {};

  private final String myId;
  private final String[] myMimeTypes;

  protected Language(String id) {
    this(id, new String[0]);
  }

  protected Language(String id, String... mimeTypes) {
    myId = id;
    myMimeTypes = mimeTypes;
    Language previous = REGISTERED.putIfAbsent(id, this);
    if (previous != null && previous.getClass() != getClass()) {
      throw new IllegalStateException("Language with ID '" + id + "' is already registered: " + previous.getClass());
    }
  }

  public static Language findLanguageByID(String id) {
    return id == null ? null : REGISTERED.get(id);
  }

  /** The registered languages that have [mimeType]. */
  public static java.util.Collection<Language> findInstancesByMimeType(String mimeType) {
    java.util.List<Language> found = new java.util.ArrayList<>();
    for (Language language : REGISTERED.values()) {
      if (java.util.Arrays.asList(language.getMimeTypes()).contains(mimeType)) found.add(language);
    }
    return found;
  }

  public String getID() {
    return myId;
  }

  public String[] getMimeTypes() {
    return myMimeTypes;
  }

  public String getDisplayName() {
    return myId;
  }

  public LanguageFileType getAssociatedFileType() {
    return null;
  }

  @Override
  public String toString() {
    return "Language: " + myId;
  }
}
