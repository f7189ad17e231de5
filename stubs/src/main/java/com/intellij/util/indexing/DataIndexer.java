// Stand-in for the IDE's DataIndexer: turns one input (a file's content) into an index's keys and values.
package com.intellij.util.indexing;

import java.util.Map;

public interface DataIndexer<Key, Value, Data> {
  Map<Key, Value> map(Data inputData);
}
