// Stand-in for the IDE's CachedValueProvider: computes a value with its dependencies.
package com.intellij.psi.util;

public interface CachedValueProvider<T> {
  Result<T> compute();

  final class Result<T> {
    private final T value;
    private final Object[] dependencies;

    private Result(T value, Object[] dependencies) {
      this.value = value;
      this.dependencies = dependencies;
    }

    /**
     * Empty dependencies pass silently here; the IDE logs an error.
     */
    public static <T> Result<T> create(T value, Object... dependencies) {
      return new Result<>(value, dependencies);
    }

    public T getValue() {
      return value;
    }

    public Object[] getDependencyItems() {
      return dependencies;
    }
  }
}
