// Stand-in for the host IDE's PluginId.
package com.intellij.openapi.extensions;

public final class PluginId {
  private final String myIdString;

  private PluginId(String idString) {
    myIdString = idString;
  }

  /**
   * Each call makes a new object here, unlike the platform, which reuses one object per id string.
   */
  public static PluginId getId(String idString) {
    return new PluginId(idString);
  }

  public String getIdString() {
    return myIdString;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PluginId && ((PluginId)o).myIdString.equals(myIdString);
  }

  @Override
  public int hashCode() {
    return myIdString.hashCode();
  }

  @Override
  public String toString() {
    return myIdString;
  }
}
