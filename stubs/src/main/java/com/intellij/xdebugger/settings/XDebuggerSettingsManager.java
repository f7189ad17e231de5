// Stand-in for the host IDE's XDebuggerSettingsManager: the debugger settings (not persisted here).
package com.intellij.xdebugger.settings;

public class XDebuggerSettingsManager {
  private static final XDebuggerSettingsManager INSTANCE = new XDebuggerSettingsManager();
  private final XDebuggerGeneralSettings myGeneralSettings = new XDebuggerGeneralSettings();

  public static XDebuggerSettingsManager getInstance() {
    return INSTANCE;
  }

  public XDebuggerGeneralSettings getGeneralSettings() {
    return myGeneralSettings;
  }
}
