// Stand-in for the IDE's KeyDescriptor: writes, reads, hashes and compares an index key.
package com.intellij.util.io;

public interface KeyDescriptor<T> extends DataExternalizer<T> {
  int getHashCode(T value);

  boolean isEqual(T val1, T val2);
}
