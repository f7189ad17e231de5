// Stand-in for the host IDE's NotificationGroupManager: the groups that plugin.xml files register.
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;

public final class NotificationGroupManager {
  private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

  public static NotificationGroupManager getInstance() {
    return INSTANCE;
  }

  /** The registered group, or null. */
  public NotificationGroup getNotificationGroup(String groupId) {
    return NotificationsManager.isRegistered(groupId) ? new NotificationGroup(groupId) : null;
  }
}
