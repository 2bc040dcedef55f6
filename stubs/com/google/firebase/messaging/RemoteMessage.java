// Stand-in for Firebase Cloud Messaging (RemoteMessage): Google's SDK and servers can't be had here.
// See README.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A push as it arrives in the MESSAGING_EVENT intent's extras. */
public final class RemoteMessage {
  private static final String TITLE = "gcm.notification.title";
  private static final String BODY = "gcm.notification.body";

  private final Map<String, String> data = new HashMap<>();
  private final Notification notification;

  public RemoteMessage(Bundle extras) {
    for (String key : extras.keySet()) {
      Object value = extras.get(key);
      // FCM's own keys (gcm.*, google.*) are not the sender's data.
      if (value != null && !key.startsWith("gcm.") && !key.startsWith("google.")) {
        // Unlike FCM, which also drops "from", "message_type" and "collapse_key", this stub keeps
        // them in the data.
        data.put(key, value.toString());
      }
    }
    notification = extras.containsKey(TITLE) || extras.containsKey(BODY)
        ? new Notification(extras.getString(TITLE), extras.getString(BODY)) : null;
  }

  public Map<String, String> getData() {
    return data;
  }

  /** The notification part, or null for a data-only message. */
  public Notification getNotification() {
    return notification;
  }

  public static final class Notification {
    private final String title;
    private final String body;

    Notification(String title, String body) {
      this.title = title;
      this.body = body;
    }

    public String getTitle() {
      return title;
    }

    public String getBody() {
      return body;
    }
  }
}
