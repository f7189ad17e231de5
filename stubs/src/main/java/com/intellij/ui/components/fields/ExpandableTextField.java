// Stand-in for the host IDE's ExpandableTextField: a one-line text field whose text the expanded
// view shows as lines; the parser splits the text into those lines and the joiner joins them back.
package com.intellij.ui.components.fields;

import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.ui.components.JBTextField;
import java.util.List;
import java.util.function.Function;

public class ExpandableTextField extends JBTextField {
  private final Function<? super String, ? extends List<String>> myParser;
  private final Function<? super List<String>, String> myJoiner;

  public ExpandableTextField(Function<? super String, ? extends List<String>> parser, Function<? super List<String>, String> joiner) {
    myParser = parser;
    myJoiner = joiner;
  }

  /** The lines the expanded view shows. */
  public List<String> getExpandedLines() {
    return myParser.apply(getText());
  }

  /** Collapses the expanded view after its lines were edited. */
  public void collapse(List<String> lines) {
    setText(myJoiner.apply(lines));
  }

  public void setMonospaced(boolean monospaced) {
    if (monospaced) setFont(EditorUtil.getEditorFont(getFont().getSize()));
  }
}
