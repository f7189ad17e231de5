// Stand-in for the host IDE's IconLoader: finds the icon resource and gives a blank 16x16 icon for it.
package com.intellij.openapi.util;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;
import javax.swing.Icon;

public final class IconLoader {
  private IconLoader() {}

  public static Icon getIcon(String path, Class<?> aClass) {
    return load(path, aClass.getResource(path));
  }

  public static Icon getIcon(String path, ClassLoader loader) {
    return load(path, loader.getResource(path.startsWith("/") ? path.substring(1) : path));
  }

  private static Icon load(String path, URL url) {
    if (url == null) {
      throw new IllegalStateException("Icon cannot be found in '" + path + "'");
    }
    return new ResourceIcon(url);
  }

  /** The icon of a found resource; painting is left to the host. */
  public static final class ResourceIcon implements Icon {
    private final URL myUrl;

    ResourceIcon(URL url) {
      myUrl = url;
    }

    @Override public void paintIcon(Component c, Graphics g, int x, int y) {}
    @Override public int getIconWidth() { return 16; }
    @Override public int getIconHeight() { return 16; }
    @Override public String toString() { return myUrl.toString(); }
  }
}
