// Stand-in for the host IDE's NotificationGroup.
package com.intellij.notification;

public final class NotificationGroup {
  private final String myId;

  NotificationGroup(String id) {
    myId = id;
  }

  public String getDisplayId() {
    return myId;
  }

  public Notification createNotification(String content, NotificationType type) {
    return new Notification(myId, "", content, type);
  }
}
