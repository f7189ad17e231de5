// Stand-in for the host IDE's Computable.
package com.intellij.openapi.util;

public interface Computable<T> {
  T compute();
}
