// Stand-in for the IDE's AnnotationBuilder: sets up one annotation; create() adds it to the holder.
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;

public interface AnnotationBuilder {
  AnnotationBuilder range(TextRange range);

  AnnotationBuilder textAttributes(TextAttributesKey key);

  AnnotationBuilder tooltip(String tooltip);

  void create();
}
