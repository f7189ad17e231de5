// Stand-in for the host IDE's Disposer: a tree of disposables; disposing a parent disposes its
// children first (the last registered first), each once.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
  private static final Set<Disposable> DISPOSED = Collections.newSetFromMap(new WeakHashMap<>());

  private Disposer() {}

  public static synchronized void register(Disposable parent, Disposable child) {
    // A parent that is already disposed is accepted silently here, where the platform throws; such
    // a child is then never disposed.
    CHILDREN.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
  }

  /** Registers the child unless the parent is already disposed; false then. */
  public static synchronized boolean tryRegister(Disposable parent, Disposable child) {
    if (DISPOSED.contains(parent)) return false;
    register(parent, child);
    return true;
  }

  public static CheckedDisposable newCheckedDisposable(String debugName) {
    return new CheckedDisposable() {
      @Override
      public boolean isDisposed() {
        return Disposer.isDisposed(this);
      }

      @Override
      public void dispose() {}

      @Override
      public String toString() {
        return debugName;
      }
    };
  }

  public static synchronized boolean isDisposed(Disposable disposable) {
    return DISPOSED.contains(disposable);
  }

  public static void dispose(Disposable disposable) {
    List<Disposable> children;
    synchronized (Disposer.class) {
      if (!DISPOSED.add(disposable)) return;
      children = CHILDREN.remove(disposable);
    }
    if (children != null) {
      for (int i = children.size() - 1; i >= 0; i--) dispose(children.get(i));
    }
    disposable.dispose();
  }
}
