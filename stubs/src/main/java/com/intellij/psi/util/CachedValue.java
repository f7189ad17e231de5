// Stand-in for the IDE's CachedValue: a value kept until its dependencies change.
package com.intellij.psi.util;

public interface CachedValue<T> {
}
