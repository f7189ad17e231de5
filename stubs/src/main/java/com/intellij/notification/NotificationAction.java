// Stand-in for the host IDE's NotificationAction: an action shown on a notification.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public abstract class NotificationAction extends AnAction {
  protected NotificationAction(String text) {
    super(text);
  }

  /** The host calls the two-argument form with the notification the action was clicked on. */
  @Override
  public final void actionPerformed(AnActionEvent e) {
    throw new UnsupportedOperationException("Call actionPerformed(event, notification)");
  }

  public abstract void actionPerformed(AnActionEvent e, Notification notification);
}
