// Stand-in for the host IDE's Notifications: shown notifications are recorded by the
// NotificationsManager, where a run or test can read them.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

public interface Notifications {
  final class Bus {
    private Bus() {}

    public static void notify(Notification notification) {
      notify(notification, null);
    }

    public static void notify(Notification notification, Project project) {
      NotificationsManager.getNotificationsManager().show(notification, project);
    }
  }
}
