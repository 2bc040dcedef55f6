/*
 * Checks PushService and MainActivity together: the push token the page reads through the bridge,
 * token renewal, and notices built from incoming messages that reopen the app on a school page.
 * Messages arrive by starting the service with the intent Android would deliver. The posted notice
 * is then read back from the notification manager.
 */
package sy.madrasa.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private static AppBridge bridge(MainActivity activity) {
    return (AppBridge) shadowOf((WebView) activity.findViewById(R.id.web)).getJavascriptInterface("MadrasaApp");
  }

  /** Delivers an intent to PushService as Android does, and returns the notice it posted. */
  private Notification deliver(Intent intent) {
    // Starting the service with the intent runs its message handling synchronously, so the notice
    // is already posted when the manager is read.
    Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
    NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Takes the first notice, on the assumption that each test posts only one.
    return shadowOf(notices).getAllNotifications().get(0);
  }

  @Test public void tokenIsKeptAndPushesOpenTheirPage() throws Exception {
    app.getSharedPreferences("school", Context.MODE_PRIVATE).edit()
        .putString("url", "https://school.example/").commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // The sender id of assets/google-services.json starts this install's token.
    assertTrue(bridge(controller.get()).pushToken().startsWith("100000000001:"));

    // A NEW_TOKEN intent with a "token" extra replaces the stored token, and the bridge then
    // returns the new one.
    Robolectric.buildService(PushService.class, new Intent("com.google.firebase.messaging.NEW_TOKEN")
        .putExtra("token", "renewed")).create().startCommand(0, 1);
    assertEquals("renewed", bridge(controller.get()).pushToken());

    // Title and body come from the notification fields, and "url" is a page path on the saved
    // school.
    Notification note = deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
        .putExtra("gcm.notification.title", "Trip")
        .putExtra("gcm.notification.body", "The bus is near")
        .putExtra("url", "/trips/4"));
    assertEquals("Trip", note.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("The bus is near", note.extras.getString(Notification.EXTRA_TEXT));

    // The saved intent inside the content PendingIntent is what a tap sends. Feeding it to
    // newIntent shows that it opens school.example/trips/4.
    Intent tap = shadowOf(note.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    controller.newIntent(tap);
    assertEquals("https://school.example/trips/4", shadowOf((WebView) controller.get().findViewById(R.id.web)).getLastLoadedUrl());
  }

  @Test public void dataOnlyPushGivesTitleAndBody() {
    // Without notification fields, the plain "title" and "body" data fields fill the notice.
    Notification note = deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
        .putExtra("title", "Grades").putExtra("body", "New grades are out"));
    assertEquals("Grades", note.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("New grades are out", note.extras.getString(Notification.EXTRA_TEXT));
  }
}
