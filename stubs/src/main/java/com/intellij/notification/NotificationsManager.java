// Stand-in for the host IDE's NotificationsManager: records what was shown instead of showing it.
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;

public class NotificationsManager {
  private static final ExtensionPointName<NotificationGroupBean> GROUPS = ExtensionPointName.create("com.intellij.notificationGroup");

  private final List<Notification> myShown = new ArrayList<>();

  public static NotificationsManager getNotificationsManager() {
    return ApplicationManager.getApplication().getService(NotificationsManager.class);
  }

  static boolean isRegistered(String groupId) {
    return GROUPS.getExtensionList().stream().anyMatch(group -> group.id.equals(groupId));
  }

  void show(Notification notification, Project project) {
    if (!isRegistered(notification.getGroupId())) {
      throw new IllegalStateException("Notification group " + notification.getGroupId() + " is not registered");
    }
    myShown.add(notification);
  }

  /** Stand-in only: every notification shown so far, expired ones included. */
  public List<Notification> getShown() {
    return myShown;
  }
}
