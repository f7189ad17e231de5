// Stand-in for the IDE's CachedValuesManager: values cached per PSI element and key, recomputed when
// a ModificationTracker among their dependencies has changed. The stand-in's trees never change in
// place (a new text gives new PSI), so otherwise a value lives as long as its element.
package com.intellij.psi.util;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiElement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class CachedValuesManager {
  private static final Map<PsiElement, Map<Key<?>, Entry>> CACHE = new WeakHashMap<>();

  private record Entry(Object value, Object[] dependencies, long[] counts) {
    boolean isUpToDate() {
      return Arrays.equals(counts, CachedValuesManager.counts(dependencies));
    }
  }

  private CachedValuesManager() {
  }

  @SuppressWarnings("unchecked")
  public static <T> T getCachedValue(PsiElement psi, Key<CachedValue<T>> key, CachedValueProvider<T> provider) {
    synchronized (CACHE) {
      Entry entry = CACHE.computeIfAbsent(psi, p -> new HashMap<>()).get(key);
      if (entry != null && entry.isUpToDate()) return (T)entry.value();
    }
    CachedValueProvider.Result<T> result = provider.compute();
    Object[] dependencies = result.getDependencyItems();
    synchronized (CACHE) {
      CACHE.computeIfAbsent(psi, p -> new HashMap<>()).put(key, new Entry(result.getValue(), dependencies, counts(dependencies)));
    }
    return result.getValue();
  }

  private static long[] counts(Object[] dependencies) {
    return Arrays.stream(dependencies).mapToLong(d -> d instanceof ModificationTracker t ? t.getModificationCount() : 0).toArray();
  }
}
