// Stand-in for the host IDE's ActionManager: the actions that the loaded plug-ins declare in their
// <actions>, by id, each created once.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.plugins.PluginLoader;

public final class ActionManager {
  private static final ActionManager INSTANCE = new ActionManager();

  public static ActionManager getInstance() {
    return INSTANCE;
  }

  public AnAction getAction(String id) {
    return (AnAction)PluginLoader.getArea().action(id);
  }
}
