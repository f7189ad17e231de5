// Stand-in for the IDE's PsiReferenceRegistrar: the reference providers of a contributor, each
// with the pattern of the elements it serves.
package com.intellij.psi;

import com.intellij.patterns.ElementPattern;
import com.intellij.util.ProcessingContext;
import java.util.ArrayList;
import java.util.List;

public class PsiReferenceRegistrar {
  private final List<ElementPattern<? extends PsiElement>> patterns = new ArrayList<>();
  private final List<PsiReferenceProvider> providers = new ArrayList<>();

  public void registerReferenceProvider(ElementPattern<? extends PsiElement> pattern, PsiReferenceProvider provider) {
    patterns.add(pattern);
    providers.add(provider);
  }

  /** The references of the providers whose pattern accepts the element, in registration order. */
  public List<PsiReference> getReferences(PsiElement element) {
    List<PsiReference> result = new ArrayList<>();
    for (int i = 0; i < providers.size(); i++) {
      if (patterns.get(i).accepts(element)) {
        result.addAll(List.of(providers.get(i).getReferencesByElement(element, new ProcessingContext())));
      }
    }
    return result;
  }
}
