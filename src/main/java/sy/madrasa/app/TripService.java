package sy.madrasa.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Follows a ride in the background and sends its positions to the saved endpoint.
 */
public class TripService extends Service implements LocationListener {

  private static final String PREFS = "trip";
  private static final String CHANNEL = "trip";
  private static final int NOTICE = 7;
  private static final long EVERY_MS = 10_000;
  /**
   * Sends happen every 10 s. Fixes are requested every 8 s per provider, so 400 points is roughly
   * 53 minutes at one fix per 8 s.
   */
  private static final int KEEP = 400;

  /**
   * Static so a repeated start does not open a second thread and listener. The worker reads it,
   * and onDestroy clears it.
   */
  static volatile boolean running = false;

  private final List<JSONObject> waiting = new ArrayList<>();
  private String url;
  private String token;
  private Handler worker;
  private HandlerThread thread;
  private PowerManager.WakeLock awake;

  /** Begins a ride. The URL and token are saved so a restart needs nothing. */
  static void start(Context context, String url, String token, String label) {
    // apply() writes to disk later, but the in-memory values are visible at once, so
    // onStartCommand reads them.
    context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
        .putString("url", url).putString("token", token).putString("title", label).apply();
    Intent go = new Intent(context, TripService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // startForegroundService obliges the service to call startForeground within seconds, which
      // is why onStartCommand does so before any early stop.
      context.startForegroundService(go);
    } else {
      context.startService(go);
    }
  }

  /** Ends a ride and clears what was saved for it. */
  static void stop(Context context) {
    // Clearing before stopping means a sticky restart finds no url or token and stops itself.
    context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
    context.stopService(new Intent(context, TripService.class));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    SharedPreferences saved = getSharedPreferences(PREFS, MODE_PRIVATE);
    url = saved.getString("url", null);
    token = saved.getString("token", null);
    // startForeground comes before the checks so that even a start that stops at once meets the
    // foreground obligation.
    Notification note = notice(saved.getString("title", ""));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ApiHelper.startForeground(this, NOTICE, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(NOTICE, note);
    }
    // Without permission or an endpoint there is nothing to follow.
    if (url == null || token == null
        || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // A repeated start only reloads url and token; listen() runs once per service life.
    if (!running) {
      running = true;
      listen();
    }
    // The system may recreate the service with a null intent; that is fine because everything is
    // read from preferences.
    return START_STICKY;
  }

  /** Gathers positions on its own thread and sends them on a steady rhythm. */
  private void listen() {
    thread = new HandlerThread("trip");
    thread.start();
    worker = new Handler(thread.getLooper());
    awake = ((PowerManager) getSystemService(POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "school:trip");
    // Not reference counted, so a single release frees the lock.
    awake.setReferenceCounted(false);
    // The timeout releases the lock even if onDestroy never runs.
    awake.acquire(6 * 60 * 60 * 1000L);

    LocationManager where = (LocationManager) getSystemService(LOCATION_SERVICE);
    // Asks for at least 8000 ms between fixes and any distance. Fixes arrive on the worker's
    // looper, so onLocationChanged and sendWaiting share one thread.
    for (String provider : new String[] {LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER}) {
      try {
        // Best effort: one provider can be absent without stopping the others.
        if (!where.getAllProviders().contains(provider)) continue;
        where.requestLocationUpdates(provider, 8000, 0, this, thread.getLooper());
      } catch (SecurityException | IllegalArgumentException ignored) { }
    }
    worker.postDelayed(this::sendWaiting, EVERY_MS);
  }

  /**
   * Only network fixes worse than 150 m are dropped; GPS fixes are always kept.
   */
  @Override
  public void onLocationChanged(Location fix) {
    // Network positions are coarse; drop a clearly poor one rather than send it.
    if (LocationManager.NETWORK_PROVIDER.equals(fix.getProvider()) && fix.getAccuracy() > 150) return;
    try {
      JSONObject point = new JSONObject();
      point.put("lat", fix.getLatitude());
      point.put("lng", fix.getLongitude());
      point.put("accuracy", fix.getAccuracy());
      // Seconds since the epoch, not milliseconds.
      point.put("at", System.currentTimeMillis() / 1000);
      if (fix.hasSpeed()) point.put("speed", fix.getSpeed());
      // Past KEEP, the oldest points are removed first.
      synchronized (waiting) {
        waiting.add(point);
        // Staying offline must not fill the memory of the driver's phone.
        while (waiting.size() > KEEP) waiting.remove(0);
      }
    } catch (Exception ignored) { /* an odd fix is not worth a crash */ }
  }

  private void sendWaiting() {
    List<JSONObject> batch;
    synchronized (waiting) {
      // At most 100 points go per request, copied so the lock is not held during the network call.
      // A full queue of 400 takes four ticks, or 40 s, to drain.
      batch = new ArrayList<>(waiting.subList(0, Math.min(waiting.size(), 100)));
    }
    if (!batch.isEmpty()) {
      int answer = post(batch);
      // Any other answer, including 0 for a network failure and 5xx, keeps the queue for the next
      // tick.
      if (answer >= 200 && answer < 300) {
        // Removes only as many points from the front as were sent; points added during the post
        // stay.
        synchronized (waiting) { waiting.subList(0, Math.min(batch.size(), waiting.size())).clear(); }
      } else if (answer == 410 || answer == 403 || answer == 404) {
        // The server no longer accepts this ride: stop.
        stop(this);
        // stop() clears the saved ride, and onDestroy ends the loop, so nothing is rescheduled.
        return;
      } else if (answer == 422) {
        // The server refused the batch; drop the whole queue.
        synchronized (waiting) { waiting.clear(); }
      }
    }
    // Once onDestroy has set running to false, the loop ends here.
    if (running) worker.postDelayed(this::sendWaiting, EVERY_MS);
  }

  /** One request. The token is the only secret and it is never logged. */
  private int post(List<JSONObject> batch) {
    HttpURLConnection link = null;
    try {
      byte[] payload = new JSONObject().put("points", new JSONArray(batch)).toString()
          .getBytes(StandardCharsets.UTF_8);
      link = (HttpURLConnection) new URL(url).openConnection();
      link.setConnectTimeout(15_000);
      link.setReadTimeout(15_000);
      link.setRequestMethod("POST");
      link.setDoOutput(true);
      link.setRequestProperty("Content-Type", "application/json");
      link.setRequestProperty("Accept", "application/json");
      link.setRequestProperty("Authorization", "Bearer " + token);
      try (OutputStream out = link.getOutputStream()) { out.write(payload); }
      // An HTTP error status comes back as a code here, not as an exception.
      return link.getResponseCode();
    } catch (Exception e) {
      return 0;
    } finally {
      if (link != null) link.disconnect();
    }
  }

  private Notification notice(String label) {
    NotificationManager notices = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ApiHelper.prepare();
      notices.createNotificationChannel(ApiHelper.newChannel(
          CHANNEL, getString(R.string.trip_channel), NotificationManager.IMPORTANCE_LOW));
    }
    // Tapping the notice brings the app back; it does not stop the ride.
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder note = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? ApiHelper.newBuilder(this, CHANNEL) : new Notification.Builder(this);
    return note.setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle(getString(R.string.trip_running))
        .setContentText(label == null || label.isEmpty() ? getString(R.string.trip_running_text) : label)
        .setContentIntent(open)
        .setOngoing(true)
        .build();
  }

  @Override
  public void onDestroy() {
    // Cleared first so a send already running does not reschedule. quitSafely then drops the
    // delayed sends still waiting.
    running = false;
    try { ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this); }
    catch (Exception ignored) { }
    if (thread != null) thread.quitSafely();
    // The six-hour timeout may already have released the lock.
    if (awake != null && awake.isHeld()) awake.release();
    super.onDestroy();
  }

  /**
   * Start-only; binding is not supported.
   */
  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * Older platform versions declare these without default bodies.
   */
  @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
  @Override public void onProviderEnabled(String provider) { }
  @Override public void onProviderDisabled(String provider) { }
}
