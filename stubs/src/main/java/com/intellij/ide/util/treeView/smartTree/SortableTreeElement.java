// Stand-in for the IDE's SortableTreeElement: a node with an alphabetical sort key.
package com.intellij.ide.util.treeView.smartTree;

public interface SortableTreeElement extends TreeElement {
  String getAlphaSortKey();
}
