// Stand-in for the IDE's StructureViewBuilder: builds a file's structure view.
package com.intellij.ide.structureView;

public interface StructureViewBuilder {
}
