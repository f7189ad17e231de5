// Stand-in for the IDE's ItemPresentation: text, location and icon shown for an item in views.
package com.intellij.navigation;

import javax.swing.Icon;

public interface ItemPresentation {
  String getPresentableText();

  default String getLocationString() {
    return null;
  }

  Icon getIcon(boolean unused);
}
