// Stand-in for the IDE's ReferenceProvidersRegistry. Reference contributors are not read by the
// stand-in yet (a later step); it answers the element's own references.
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

public final class ReferenceProvidersRegistry {
  private ReferenceProvidersRegistry() {
  }

  public static PsiReference[] getReferencesFromProviders(PsiElement context) {
    return context.getReferences();
  }
}
