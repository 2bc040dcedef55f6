// Stand-in for Firebase Cloud Messaging (FirebaseMessaging): Google's SDK and servers can't be had
// here. See README.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/** Hands out this install's registration token, made here from the sender id and a random part. */
public final class FirebaseMessaging {
  private static FirebaseMessaging instance;

  private final String token;

  private FirebaseMessaging(FirebaseApp app) {
    // Built locally and fixed for the process, unlike real FCM tokens, which Google's servers
    // issue.
    token = app.getOptions().getGcmSenderId() + ":" + UUID.randomUUID().toString().replace("-", "");
  }

  /** Needs the default FirebaseApp; throws IllegalStateException without one. */
  public static synchronized FirebaseMessaging getInstance() {
    if (instance == null) instance = new FirebaseMessaging(FirebaseApp.getInstance());
    return instance;
  }

  public Task<String> getToken() {
    return new Task<>(token);
  }
}
