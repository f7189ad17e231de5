// Stand-in for the IDE's NavigatablePsiElement: a PSI element that is also a navigation item.
package com.intellij.psi;

import com.intellij.navigation.NavigationItem;

public interface NavigatablePsiElement extends PsiElement, NavigationItem {
}
