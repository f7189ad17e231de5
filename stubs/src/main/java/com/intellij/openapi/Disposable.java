// Stand-in for the host IDE's Disposable: something released through Disposer.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
