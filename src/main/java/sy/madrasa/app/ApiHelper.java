/*
 * Wraps calls that exist only on newer Android releases: notification channels and channel-bound
 * builders from O, the back-invocation dispatcher from Tiramisu, and typed foreground starts from
 * Q. Each method carries a TargetApi annotation matching its call, so the caller's SDK_INT check
 * is the only guard.
 */
package sy.madrasa.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;
import android.window.OnBackInvokedDispatcher;

/**
 * Holds the calls to APIs newer than the app's minimum; callers check the version first.
 */
final class ApiHelper {
  /**
   * Only static helpers; never instantiated.
   */
  private ApiHelper() {}

  /** Does nothing; called before creating a notification channel. */
  @android.annotation.TargetApi(Build.VERSION_CODES.O)
  static void prepare() {}

  @android.annotation.TargetApi(Build.VERSION_CODES.O)
  static NotificationChannel newChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  @android.annotation.TargetApi(Build.VERSION_CODES.O)
  static Notification.Builder newBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }

  @android.annotation.TargetApi(Build.VERSION_CODES.TIRAMISU)
  static OnBackInvokedDispatcher backDispatcher(MainActivity activity) {
    return activity.getOnBackInvokedDispatcher();
  }

  /**
   * TripService passes the location foreground type through here.
   */
  @android.annotation.TargetApi(Build.VERSION_CODES.Q)
  static void startForeground(TripService service, int id, Notification note, int type) {
    service.startForeground(id, note, type);
  }
}
