// Stand-in for the IDE's ElementPattern: a condition on an object.
package com.intellij.patterns;

public interface ElementPattern<T> {
  boolean accepts(Object o);
}
