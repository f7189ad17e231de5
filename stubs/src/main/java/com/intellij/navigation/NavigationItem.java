// Stand-in for the IDE's NavigationItem: a named navigation target.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;

public interface NavigationItem extends Navigatable {
  String getName();
}
