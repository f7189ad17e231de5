// Stand-in for the host IDE's ExpandableTextField: a one-line text field whose text the expanded
// view shows as lines; the parser splits the text into those lines and the joiner joins them back.
package com.intellij.ui.components.fields;

import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.ui.components.JBTextField;
import java.util.List;
import java.util.function.Function;

public class ExpandableTextField extends JBTextField {
  public ExpandableTextField(Function<? super String, ? extends List<String>> parser, Function<? super List<String>, String> joiner) {
  }

  public void setMonospaced(boolean monospaced) {
    if (monospaced) setFont(EditorUtil.getEditorFont(getFont().getSize()));
  }
}
