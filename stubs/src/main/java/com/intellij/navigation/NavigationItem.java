// Stand-in for the IDE's NavigationItem: a named navigation target with a presentation.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;

public interface NavigationItem extends Navigatable {
  String getName();

  ItemPresentation getPresentation();
}
