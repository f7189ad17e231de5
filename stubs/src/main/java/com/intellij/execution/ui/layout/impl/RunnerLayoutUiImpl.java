// Stand-in for the host IDE's RunnerLayoutUiImpl: tabs held in a list, one selected; it keeps what
// was selected and focused, in order, so a run can show what the UI was asked to bring forward.
package com.intellij.execution.ui.layout.impl;

import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Icon;
import javax.swing.JComponent;

public class RunnerLayoutUiImpl implements RunnerLayoutUi {
  private final List<Content> myContents = new CopyOnWriteArrayList<>();
  private final List<String> myFocusRequests = new CopyOnWriteArrayList<>();
  private volatile Content mySelected;
  private volatile boolean myDisposed;
  private final RunnerContentUi myContentUi = new RunnerContentUi();

  private final ContentManager myManager = new ContentManager() {
    @Override
    public void removeFromSelection(Content content) {
      if (mySelected == content) mySelected = null;
    }
  };

  public final class RunnerContentUi {
    /** Closed tabs are not kept here, so restoring finds only the tabs that are there. */
    public Content findOrRestoreContentIfNeeded(String contentId) {
      return findContent(contentId);
    }
  }

  public RunnerContentUi getContentUI() {
    return myContentUi;
  }

  @Override
  public Content createContent(String contentId, JComponent component, String displayName, Icon icon, JComponent toFocus) {
    return new Content() {
      private boolean myCloseable = true;

      @Override
      public boolean isCloseable() {
        return myCloseable;
      }

      @Override
      public void setCloseable(boolean closeable) {
        myCloseable = closeable;
      }

      @Override
      public ContentManager getManager() {
        return myContents.contains(this) ? myManager : null;
      }

      @Override
      public String toString() {
        return contentId;
      }
    };
  }

  @Override
  public Content addContent(Content content) {
    myContents.add(content);
    return content;
  }

  @Override
  public Content findContent(String contentId) {
    for (Content content : myContents) {
      if (content.toString().equals(contentId)) return content;
    }
    return null;
  }

  @Override
  public ContentManager getContentManager() {
    return myManager;
  }

  @Override
  public void selectAndFocus(Content content, boolean requestFocus, boolean forced) {
    mySelected = content;
    myFocusRequests.add(content + (requestFocus ? " (focused)" : ""));
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  public void dispose() {
    myDisposed = true;
  }

  /** Stand-in only: the tabs selected through selectAndFocus, in order. */
  public List<String> getFocusRequests() {
    return myFocusRequests;
  }
}
