// Stand-in for the IDE's PsiReferenceContributorEP: the bean of <psi.referenceContributor
// language="..." implementation="..."/>.
package com.intellij.psi;

import com.intellij.lang.LanguageExtensionPoint;
import com.intellij.util.xmlb.annotations.Attribute;

public class PsiReferenceContributorEP extends LanguageExtensionPoint<PsiReferenceContributor> {
  @Attribute("implementation") public String implementation;

  @Override
  public synchronized PsiReferenceContributor getInstance() {
    if (implementationClass == null) implementationClass = implementation;
    return super.getInstance();
  }
}
