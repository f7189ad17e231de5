// Stand-in for the IDE's CachedValuesManager: values cached per PSI element and key. The stand-in's
// trees never change in place (a new text gives new PSI), so a value lives as long as its element.
package com.intellij.psi.util;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class CachedValuesManager {
  private static final Map<PsiElement, Map<Key<?>, Object>> CACHE = new WeakHashMap<>();

  private CachedValuesManager() {
  }

  @SuppressWarnings("unchecked")
  public static <T> T getCachedValue(PsiElement psi, Key<CachedValue<T>> key, CachedValueProvider<T> provider) {
    synchronized (CACHE) {
      Map<Key<?>, Object> values = CACHE.computeIfAbsent(psi, p -> new HashMap<>());
      if (values.containsKey(key)) return (T)values.get(key);
    }
    T value = provider.compute().getValue();
    synchronized (CACHE) {
      CACHE.get(psi).put(key, value);
    }
    return value;
  }
}
