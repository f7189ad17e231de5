// Stand-in for the IDE's ReferenceProvidersRegistry: the references that the contributors
// registered (com.intellij.psi.referenceContributor) for the element's language, or for any
// language, give the element.
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.lang.LanguageExtension;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Unlike the IDE's, providers here carry no priority: references come in contributor order, then
 * registration order, and each contributor fills its own registrar once.
 */
public final class ReferenceProvidersRegistry {
  private static final LanguageExtension<PsiReferenceContributor> CONTRIBUTORS =
    new LanguageExtension<>("com.intellij.psi.referenceContributor");
  private static final Map<PsiReferenceContributor, PsiReferenceRegistrar> REGISTRARS = new WeakHashMap<>();

  private ReferenceProvidersRegistry() {
  }

  public static PsiReference[] getReferencesFromProviders(PsiElement context) {
    List<PsiReference> result = new ArrayList<>();
    for (PsiReferenceContributor contributor : CONTRIBUTORS.allForLanguageOrAny(context.getLanguage())) {
      PsiReferenceRegistrar registrar;
      synchronized (REGISTRARS) {
        registrar = REGISTRARS.computeIfAbsent(contributor, c -> {
          PsiReferenceRegistrar r = new PsiReferenceRegistrar();
          c.registerReferenceProviders(r);
          return r;
        });
      }
      result.addAll(registrar.getReferences(context));
    }
    return result.toArray(PsiReference.EMPTY_ARRAY);
  }
}
