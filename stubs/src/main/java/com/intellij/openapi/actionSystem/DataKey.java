// Stand-in for the IDE's DataKey: the typed name of a piece of context data.
package com.intellij.openapi.actionSystem;

public final class DataKey<T> {
  private final String name;

  private DataKey(String name) {
    this.name = name;
  }

  public static <T> DataKey<T> create(String name) {
    return new DataKey<>(name);
  }

  public String getName() {
    return name;
  }

  @SuppressWarnings("unchecked")
  public T getData(DataContext dataContext) {
    return (T)dataContext.getData(name);
  }
}
