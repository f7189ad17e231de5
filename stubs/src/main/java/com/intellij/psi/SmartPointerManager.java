// Stand-in for the IDE's SmartPointerManager. The stand-in's PSI is not edited in place (a changed
// file is parsed again into new PSI), so a pointer gives its element while the element is valid,
// and null after.
package com.intellij.psi;

public final class SmartPointerManager {
  private SmartPointerManager() {
  }

  public static <E extends PsiElement> SmartPsiElementPointer<E> createPointer(E element) {
    return () -> element.isValid() ? element : null;
  }
}
