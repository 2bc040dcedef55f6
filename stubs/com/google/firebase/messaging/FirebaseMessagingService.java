// Stand-in for Firebase Cloud Messaging (FirebaseMessagingService): Google's SDK and servers can't
// be had here. See README.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** Hands pushes and new tokens, delivered to the service as intents, to its callbacks. */
public abstract class FirebaseMessagingService extends Service {
  static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
  static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

  public void onMessageReceived(RemoteMessage message) {}

  public void onNewToken(String token) {}

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    String action = intent == null ? null : intent.getAction();
    // Callbacks run here on the service's main thread, while FCM calls them on a background
    // thread.
    if (MESSAGING_EVENT.equals(action)) {
      Bundle extras = intent.getExtras();
      onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
    } else if (NEW_TOKEN.equals(action)) {
      onNewToken(intent.getStringExtra("token"));
    }
    stopSelf(id);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
