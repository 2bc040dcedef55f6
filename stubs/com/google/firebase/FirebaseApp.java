// Stand-in for Firebase (FirebaseApp): Google's SDK and servers can't be had here. See README.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The Firebase apps set up in this process; only the default one is supported. */
public final class FirebaseApp {
  private static FirebaseApp defaultApp;

  private final FirebaseOptions options;

  private FirebaseApp(FirebaseOptions options) {
    this.options = options;
  }

  public static synchronized List<FirebaseApp> getApps(Context context) {
    List<FirebaseApp> apps = new ArrayList<>();
    if (defaultApp != null) apps.add(defaultApp);
    return apps;
  }

  public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
    if (defaultApp != null) throw new IllegalStateException("the default FirebaseApp already exists");
    // The context goes unused here, unlike Firebase, which keeps the application context.
    defaultApp = new FirebaseApp(options);
    return defaultApp;
  }

  /** The default app; throws when none is set up. */
  public static synchronized FirebaseApp getInstance() {
    if (defaultApp == null) throw new IllegalStateException("the default FirebaseApp is not initialized");
    return defaultApp;
  }

  public FirebaseOptions getOptions() {
    return options;
  }
}
