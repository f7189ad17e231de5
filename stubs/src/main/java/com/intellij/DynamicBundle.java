// Stand-in for the host IDE's DynamicBundle: messages from a properties bundle on the plug-in's class path.
package com.intellij;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DynamicBundle {
  private final Class<?> myBundleClass;
  private final String myPathToBundle;

  public DynamicBundle(Class<?> bundleClass, String pathToBundle) {
    myBundleClass = bundleClass;
    myPathToBundle = pathToBundle;
  }

  public String getMessage(String key, Object... params) {
    ResourceBundle bundle = ResourceBundle.getBundle(myPathToBundle, java.util.Locale.ROOT, myBundleClass.getClassLoader());
    String pattern = bundle.getString(key);
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
