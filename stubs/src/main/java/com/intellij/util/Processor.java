// Stand-in for the IDE's Processor: called per item; false stops the walk.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
  boolean process(T t);
}
