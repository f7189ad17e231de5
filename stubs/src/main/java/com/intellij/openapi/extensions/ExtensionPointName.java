// Stand-in for the host IDE's ExtensionPointName: reads the extensions of the application's area.
package com.intellij.openapi.extensions;

import com.intellij.ide.plugins.PluginLoader;
import com.intellij.openapi.application.ApplicationManager;
import java.util.List;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

public final class ExtensionPointName<T> {
  private final String myName;

  public ExtensionPointName(String name) {
    myName = name;
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
  }

  public String getName() {
    return myName;
  }

  public List<T> getExtensionList() {
    return ApplicationManager.getApplication().getExtensionArea().getExtensionList(myName);
  }

  /** The platform gives an array; a list serves the same callers without the element class. */
  public List<T> getExtensions() {
    return getExtensionList();
  }

  public <V extends T> V findExtension(Class<V> instanceOf) {
    for (T extension : getExtensionList()) {
      if (instanceOf.isInstance(extension)) return instanceOf.cast(extension);
    }
    return null;
  }

  /** Tells the listener of extensions added or removed later, until the scope ends. */
  public void addExtensionPointListener(CoroutineScope scope, ExtensionPointListener<T> listener) {
    PluginLoader.getArea().addExtensionPointListener(myName, listener);
    Job job = scope.getCoroutineContext().get(Job.Key);
    if (job != null) {
      job.invokeOnCompletion(cause -> {
        PluginLoader.getArea().removeExtensionPointListener(myName, listener);
        return kotlin.Unit.INSTANCE;
      });
    }
  }

  @Override
  public String toString() {
    return myName;
  }
}
