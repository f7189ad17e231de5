// Stand-in for the host IDE's XmlSerializerUtil: copies a bean's fields to another bean of its class.
package com.intellij.util.xmlb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class XmlSerializerUtil {
  private XmlSerializerUtil() {}

  public static <T> void copyBean(T from, T to) {
    for (Class<?> type = from.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
        field.setAccessible(true);
        try {
          field.set(to, field.get(from));
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }
}
