/*
 * Classifies push-notification bundles as incoming or missed calls by reading a type string from
 * the bundle and matching it against a fixed set of push types.
 */
package com.m800.msme.api;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Utility functions around push notifications.
 */
public class M800CallNotification {

  public static boolean isIncomingCall(Bundle info) {
    if (info == null)
      return false;

    String type = getNotificationType(info);
    if (type != null) {
      // Only IncomingCall is tested, so a social incoming-call type gives false.
      return ElvavoPushNotificationType.IncomingCall.matches(type);
    }
    return false;
  }

  public static boolean isMissedCall(Bundle info) {
    if (info == null)
      return false;

    String type = getNotificationType(info);
    if (type != null) {
      // Only MissedCall is tested; the social missed-call type gives false here.
      return ElvavoPushNotificationType.MissedCall.matches(type);
    }
    return false;
  }

  public static String getNotificationType(Bundle info) {
    if (info == null)
      return null;

    // The short key "t" wins; "type" is read only when "t" is missing or empty, and the result can
    // still be null.
    String type = info.getString("t");
    if (TextUtils.isEmpty(type))
      type = info.getString("type");

    return type;
  }

  // Each push type is recognised by its short name or its full alias.
  private enum ElvavoPushNotificationType {
    IncomingCall("c.m.n.i.c", "com.elvavo.notification.incoming.call"),
    IncomingCallSocial("c.m.n.i.s.c", "com.elvavo.notification.incoming.social.call"),
    MissedCall("c.m.n.m.c", "com.elvavo.notification.missed.call"),
    MisssedCallSocial("c.m.n.m.s.c", "com.elvavo.notification.missed.social.call");

    private String name = null;
    private String alias = null;

    ElvavoPushNotificationType(String name, String alias) {
      this.name = name;
      this.alias = alias;
    }

    public String getName() {
      return name;
    }

    public String getAlias() {
      return alias;
    }

    public boolean matches(String t) {
      // Comparison is exact and case-sensitive; a null t simply fails both equals checks.
      return (getName().equals(t) || getAlias().equals(t));
    }
  }
}
