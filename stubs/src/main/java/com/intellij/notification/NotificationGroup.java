// Stand-in for the host IDE's NotificationGroup.
package com.intellij.notification;

public final class NotificationGroup {
  private final String myId;

  NotificationGroup(String id) {
    myId = id;
  }

  public Notification createNotification(String content, NotificationType type) {
    return createNotification("", content, type);
  }

  public Notification createNotification(String title, String content, NotificationType type) {
    return new Notification(myId, title, content, type);
  }
}
