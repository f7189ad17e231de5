// Stand-in for the host IDE's EditorTextField: a Swing component editing a document. The editor is
// created (through createEditor) once the field is shown; until then getEditor is null. Setting the
// text changes the document, which tells its listeners, as typing would.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class EditorTextField extends JPanel {
  private final Document myDocument;
  private EditorEx myEditor;
  private CharSequence myPlaceholder;

  /**
   * The project is ignored here, unlike the IDE's field, which keeps it for its editor.
   */
  public EditorTextField(String text, Project project) {
    super(new BorderLayout());
    myDocument = new DocumentImpl(text);
  }

  public Document getDocument() {
    return myDocument;
  }

  public String getText() {
    return myDocument.getText();
  }

  public void setText(String text) {
    if (!myDocument.getText().equals(text)) myDocument.setText(text);
  }

  public void addDocumentListener(DocumentListener listener) {
    myDocument.addDocumentListener(listener);
  }

  public CharSequence getPlaceholder() {
    return myPlaceholder;
  }

  public void setPlaceholder(CharSequence placeholder) {
    myPlaceholder = placeholder;
  }

  /**
   * Ignored here; in the IDE this chooses the look-and-feel font for the editor.
   */
  public void setFontInheritedFromLAF(boolean inherited) {
  }

  public EditorEx getEditor() {
    return myEditor;
  }

  @Override
  public void addNotify() {
    super.addNotify();
    if (myEditor == null) {
      myEditor = createEditor();
      add(myEditor.getComponent(), BorderLayout.CENTER);
    }
  }

  protected EditorEx createEditor() {
    return new SimpleEditor(myDocument);
  }

  /** A text area over the document, with the settings and scheme set on it. */
  private static final class SimpleEditor implements EditorEx {
    private final Document myDocument;
    private final JTextArea myArea;
    private final EditorSettings mySettings = new EditorSettings();
    private EditorColorsScheme myScheme = new EditorColorsScheme();

    SimpleEditor(Document document) {
      myDocument = document;
      myArea = new JTextArea(document.getText());
      document.addDocumentListener(new DocumentListener() {
        @Override
        public void documentChanged(com.intellij.openapi.editor.event.DocumentEvent event) {
          if (!myArea.getText().equals(myDocument.getText())) myArea.setText(myDocument.getText());
        }
      });
    }

    @Override
    public Document getDocument() {
      return myDocument;
    }

    @Override
    public JComponent getComponent() {
      return myArea;
    }

    @Override
    public void setColorsScheme(EditorColorsScheme scheme) {
      myScheme = scheme;
    }

    /**
     * Gives the scheme itself, or this editor's own for null, where the IDE's editor returns a new
     * delegate bound to it.
     */
    @Override
    public EditorColorsScheme createBoundColorSchemeDelegate(EditorColorsScheme scheme) {
      return scheme != null ? scheme : myScheme;
    }

    /**
     * Ignored here, unlike the IDE's editor.
     */
    @Override
    public void setVerticalScrollbarVisible(boolean visible) {
    }

    @Override
    public void setHorizontalScrollbarVisible(boolean visible) {
    }

    @Override
    public EditorSettings getSettings() {
      return mySettings;
    }

    @Override
    public int getLineHeight() {
      return myArea.getFontMetrics(myArea.getFont()).getHeight();
    }
  }
}
