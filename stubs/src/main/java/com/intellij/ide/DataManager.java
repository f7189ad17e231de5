// Stand-in for the IDE's DataManager: the context data of a component. Swing components of the
// stand-in provide no data, so the context of a component is empty.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import java.awt.Component;

public class DataManager {
  private static final DataManager INSTANCE = new DataManager();

  public static DataManager getInstance() {
    return INSTANCE;
  }

  public DataContext getDataContext(Component component) {
    return DataContext.EMPTY_CONTEXT;
  }
}
