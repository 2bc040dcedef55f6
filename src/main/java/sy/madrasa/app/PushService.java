/*
 * Turns each incoming Firebase message into a tappable notification and hands refreshed tokens to
 * Push.save. On O and later the channel is created again for every message before posting.
 */
package sy.madrasa.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives a push and shows it as a notification.
 */
public class PushService extends FirebaseMessagingService {

  /**
   * The same id names the channel and the builder's channel, so both must stay equal.
   */
  static final String CHANNEL = "school";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // When a notification payload exists its title wins, even if null; the data keys are read only
    // otherwise.
    String title = message.getNotification() != null
        ? message.getNotification().getTitle() : message.getData().get("title");
    String body = message.getNotification() != null
        ? message.getNotification().getBody() : message.getData().get("body");

    NotificationManager manager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ApiHelper.prepare();
      manager.createNotificationChannel(ApiHelper.newChannel(
          CHANNEL, getString(R.string.push_channel), NotificationManager.IMPORTANCE_HIGH));
    }

    // The data can point at a page; tapping the push takes there.
    Intent open = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Stays null when the data carries no "url" key.
    open.putExtra("url", message.getData().get("url"));

    Notification.Builder note = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? ApiHelper.newBuilder(this, CHANNEL) : new Notification.Builder(this);
    // Ids wrap at 100000, e.g. millis ending 12345 give id 12345, so rapid pushes rarely replace
    // each other. A per-push request code keeps each PendingIntent, and its url extra, separate
    // despite FLAG_UPDATE_CURRENT.
    manager.notify((int) (System.currentTimeMillis() % 100000), note
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
            open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
        .build());
  }

  @Override
  public void onNewToken(String token) {
    // The token changed; keep it.
    Push.save(this, token);
  }
}
