// Stand-in for the IDE's AnnotationHolderImpl: collects the annotations that annotators add for one
// element (the range defaults to the element's).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import java.util.ArrayList;

public class AnnotationHolderImpl extends ArrayList<Annotation> implements AnnotationHolder {
  private PsiElement currentElement;

  /** Sets the element that the next annotations are for. */
  public void setCurrentElement(PsiElement element) {
    currentElement = element;
  }

  @Override
  public AnnotationBuilder newSilentAnnotation(HighlightSeverity severity) {
    // IntelliJ's own holder reports a builder whose create() is never called; this stub keeps no
    // such check.
    return new AnnotationBuilder() {
      private TextRange range = currentElement == null ? null : currentElement.getTextRange();
      private TextAttributesKey key;
      private String tooltip;

      @Override
      public AnnotationBuilder range(TextRange range) {
        this.range = range;
        return this;
      }

      @Override
      public AnnotationBuilder textAttributes(TextAttributesKey key) {
        this.key = key;
        return this;
      }

      @Override
      public AnnotationBuilder tooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
      }

      @Override
      public void create() {
        if (range == null) throw new IllegalStateException("Annotation without a range");
        add(new Annotation(range, severity, null, key, tooltip));
      }
    };
  }
}
