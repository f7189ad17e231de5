// Stand-in for the IDE's AnnotationHolder: where an annotator adds its annotations.
package com.intellij.lang.annotation;

public interface AnnotationHolder {
  /** An annotation without a message; range, attributes and tooltip are set on the builder. */
  AnnotationBuilder newSilentAnnotation(HighlightSeverity severity);
}
