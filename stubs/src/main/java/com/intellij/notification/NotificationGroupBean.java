// Stand-in for the bean of the host IDE's "com.intellij.notificationGroup" extension point.
package com.intellij.notification;

import com.intellij.util.xmlb.annotations.Attribute;

public final class NotificationGroupBean {
  @Attribute("id") public String id;
}
