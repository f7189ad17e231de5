// Stand-in for the IDE's PsiTreeUtil: walks of the PSI tree.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PsiTreeUtil {
  private PsiTreeUtil() {
  }

  /** Visits the element and all its descendants in document order until the processor says stop. */
  public static <T extends PsiElement> boolean processElements(T element, PsiElementProcessor<? super PsiElement> processor) {
    if (!processor.execute(element)) return false;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!processElements(child, processor)) return false;
    }
    return true;
  }

  /** The direct children of the class, in order. */
  public static <T extends PsiElement> List<T> getChildrenOfTypeAsList(PsiElement element, Class<? extends T> aClass) {
    List<T> result = new ArrayList<>();
    if (element == null) return result;
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
    }
    return result;
  }

  /** All descendants of the class, in document order. */
  public static <T extends PsiElement> Collection<T> findChildrenOfType(PsiElement element, Class<? extends T> aClass) {
    List<T> result = new ArrayList<>();
    if (element == null) return result;
    processElements(element, e -> {
      if (e != element && aClass.isInstance(e)) result.add(aClass.cast(e));
      return true;
    });
    return result;
  }

  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass, boolean strict) {
    PsiElement current = element == null ? null : strict ? element.getParent() : element;
    while (current != null && !aClass.isInstance(current)) current = current.getParent();
    return aClass.cast(current);
  }

  public static PsiElement getDeepestFirst(PsiElement element) {
    while (element.getFirstChild() != null) element = element.getFirstChild();
    return element;
  }

  /** The next leaf in document order, or null after the last. */
  public static PsiElement nextLeaf(PsiElement element) {
    PsiElement current = element;
    while (current != null && current.getNextSibling() == null) current = current.getParent();
    return current == null ? null : getDeepestFirst(current.getNextSibling());
  }
}
