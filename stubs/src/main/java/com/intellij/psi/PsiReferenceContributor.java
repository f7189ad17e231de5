// Stand-in for the IDE's PsiReferenceContributor: registered as com.intellij.psi.referenceContributor
// for a language, it registers its reference providers once.
package com.intellij.psi;

public abstract class PsiReferenceContributor {
  public abstract void registerReferenceProviders(PsiReferenceRegistrar registrar);
}
