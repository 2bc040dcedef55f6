/*
 * Exercises TripService, which the page starts through the bridge and which sends location points
 * to the school's trip endpoint. Each test grants fine location, saves a school and starts the
 * service from the intent the app asked for. It then feeds simulated locations to the
 * LocationManager and advances the service's "trip" looper so the service posts batches to a
 * LocalServer. The server's status codes decide whether points are dropped or sent again, or
 * whether the ride ends.
 */
package sy.madrasa.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private LocalServer server;
  private ServiceController<TripService> trip;
  /**
   * Counts readings across the whole test, so elapsed times keep rising even when the service is
   * restarted in a loop.
   */
  private long fixes;

  @Before public void setUp() throws Exception {
    server = new LocalServer();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    app.getSharedPreferences("school", Context.MODE_PRIVATE).edit()
        .putString("url", "https://school.example/").commit();
  }

  @After public void tearDown() {
    if (trip != null) trip.destroy();
    server.close();
  }

  private AppBridge bridge() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = activity.findViewById(R.id.web);
    return (AppBridge) shadowOf(web).getJavascriptInterface("MadrasaApp");
  }

  /** Starts the service from the intent the app asked Android to start it with. */
  private void startService() {
    // Using the exact intent the app queued keeps its extras, so the service sees the URL and
    // token the caller gave.
    Intent start = shadowOf(app).getNextStartedService();
    trip = Robolectric.buildService(TripService.class, start).create().startCommand(0, 1);
  }

  private Looper worker() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      // A destroyed service's thread may still be registered, so only a live thread named "trip"
      // counts.
      if (looper.getThread().getName().equals("trip") && looper.getThread().isAlive()) return looper;
    }
    throw new AssertionError("no trip thread");
  }

  private void fix(String provider, float accuracy, double lat) {
    Location fix = new Location(provider);
    fix.setLatitude(lat);
    fix.setLongitude(36.3);
    fix.setAccuracy(accuracy);
    fix.setTime(System.currentTimeMillis());
    // Android hands a listener at most one fix per 8 s asked for.
    fix.setElapsedRealtimeNanos(++fixes * 8_000_000_000L);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    // Idling the worker delivers the reading to the service's listener on its own thread.
    shadowOf(worker()).idle();
  }

  private void tick() {
    // Advances the trip looper's clock by ten seconds, and the tests expect one batch to be sent
    // per tick.
    shadowOf(worker()).idleFor(Duration.ofSeconds(10));
  }

  private JSONObject lastBody() throws Exception {
    return new JSONObject(server.requests.get(server.requests.size() - 1)[2]);
  }

  @Test public void pageStartsARideThatSendsItsFixes() throws Exception {
    AppBridge bridge = bridge();
    // Both calls are refused, one because its endpoint is on another site than the saved school
    // and the other because its token is empty, so no service starts.
    bridge.startTracking("https://other.example/api/trip", "secret", "wss://school.example/ws");
    bridge.startTracking("https://school.example/api/trip", "", "wss://school.example/ws");
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).peekNextStartedService());

    bridge.startTracking("https://school.example/api/trip", "secret", "wss://school.example/ws");
    shadowOf(Looper.getMainLooper()).idle();
    startService();
    assertTrue(bridge.isTracking());
    assertEquals(app.getString(R.string.trip_running),
        shadowOf(trip.get()).getLastForegroundNotification().extras.getString("android.title"));

    fix(LocationManager.GPS_PROVIDER, 500, 33.1);
    fix(LocationManager.NETWORK_PROVIDER, 500, 33.2);
    // Three readings yield two points, and the second point is the 100 m reading at 33.3.
    fix(LocationManager.NETWORK_PROVIDER, 100, 33.3);
    tick();
    String[] sent = server.requests.get(0);
    assertEquals("POST /api/trip", sent[0]);
    // The token goes out as a bearer Authorization header.
    assertEquals("Bearer secret", sent[1]);
    assertEquals(2, lastBody().getJSONArray("points").length());
    assertEquals(33.3, lastBody().getJSONArray("points").getJSONObject(1).getDouble("lat"), 0);

    bridge.stopTracking();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(TripService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Stopping the ride also clears the stored token.
    assertNull(app.getSharedPreferences("trip", Context.MODE_PRIVATE).getString("token", null));
  }

  @Test public void serverAnswersDecideWhatIsKept() throws Exception {
    // status, points sent again on the next tick
    int[][] cases = {{204, 0}, {422, 0}, {500, 1}};
    for (int[] c : cases) {
      TripService.start(app, "https://school.example/api/trip", "secret", "");
      startService();
      fix(LocationManager.GPS_PROVIDER, 5, 33.5);
      server.status = c[0];
      tick();
      server.requests.clear();
      server.status = 200;
      tick();
      assertEquals("after " + c[0], c[1], server.requests.size());
      trip.destroy();
    }

    // These statuses end the ride: the service stops itself and the saved trip URL is cleared.
    for (int gone : new int[] {403, 404, 410}) {
      TripService.start(app, "https://school.example/api/trip", "secret", "");
      startService();
      fix(LocationManager.GPS_PROVIDER, 5, 33.5);
      server.status = gone;
      tick();
      assertEquals(TripService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
      assertNull(app.getSharedPreferences("trip", Context.MODE_PRIVATE).getString("url", null));
      trip.destroy();
    }
    // Every service in the loops was already destroyed, so tearDown must not destroy one again.
    trip = null;
  }

  @Test public void queueKeepsTheNewest400AndSends100AtATime() throws Exception {
    TripService.start(app, "https://school.example/api/trip", "secret", "");
    startService();
    // 450 readings with latitudes 0 to 449 leave the newest 400, latitudes 50 to 449. The first
    // batch of 100 therefore starts at 50, and the second at 150.
    for (int i = 0; i < 450; i++) fix(LocationManager.GPS_PROVIDER, 5, i);
    tick();
    assertEquals(100, lastBody().getJSONArray("points").length());
    assertEquals(50, lastBody().getJSONArray("points").getJSONObject(0).getDouble("lat"), 0);
    tick();
    assertEquals(150, lastBody().getJSONArray("points").getJSONObject(0).getDouble("lat"), 0);
  }
}
