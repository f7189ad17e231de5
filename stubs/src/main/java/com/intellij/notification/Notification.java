// Stand-in for the host IDE's Notification: a balloon with a title, content and actions.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;

public class Notification {
  private final String myGroupId;
  private final String myTitle;
  private final String myContent;
  private final NotificationType myType;
  private final List<AnAction> myActions = new ArrayList<>();
  private boolean myExpired;

  public Notification(String groupId, String title, String content, NotificationType type) {
    myGroupId = groupId;
    myTitle = title;
    myContent = content;
    myType = type;
  }

  public String getGroupId() { return myGroupId; }

  public String getTitle() { return myTitle; }

  public String getContent() { return myContent; }

  public NotificationType getType() { return myType; }

  public List<AnAction> getActions() { return myActions; }

  public Notification addAction(AnAction action) {
    myActions.add(action);
    return this;
  }

  public void notify(Project project) {
    Notifications.Bus.notify(this, project);
  }

  /**
   * Only sets the flag here; the IDE's expire also hides any balloon this notification shows.
   */
  public void expire() {
    myExpired = true;
  }

  public boolean isExpired() {
    return myExpired;
  }

  @Override
  public String toString() {
    return myType + " [" + myGroupId + "] " + myTitle + ": " + myContent + (myExpired ? " (expired)" : "");
  }
}
