/*
 * Drives the AppBridge object that MainActivity gives its web page as "MadrasaApp". The test reads
 * it from the WebView's registered JavaScript interfaces and checks what each call reports or
 * which settings screen it opens. Calls that hand work to the UI thread are followed by idling the
 * main looper, and the opened screen is read back from the activity's shadow. The second test
 * turns on Robolectric's activity checking so that only registered screens can start, which shows
 * the order in which the bridge falls back from one screen to the next.
 */
package sy.madrasa.app;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {
  private static final Uri PACKAGE = Uri.parse("package:sy.madrasa.app");
  /**
   * This is the app details screen for this package. It is the last fallback in the settings test
   * and what a location request opens once no dialog is shown.
   */
  private static final Intent APP_INFO = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, PACKAGE);
  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity activity;
  private AppBridge bridge;

  @Before public void setUp() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = (AppBridge) shadowOf((WebView) activity.findViewById(R.id.web)).getJavascriptInterface("MadrasaApp");
    // Launching the activity may already have queued started activities. Clearing them means every
    // later read sees only what the bridge opened.
    shadowOf(app).clearNextStartedActivities();
  }

  /** Calls a bridge method that works on the UI thread and returns the screen it opened. */
  private Intent opened(Runnable call) {
    call.run();
    // The bridge posts its work to the main thread. Without idling the looper, no activity would
    // have started yet and the read below would return null.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity).getNextStartedActivity();
  }

  private void installed(Intent screen) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.android.settings";
    info.activityInfo.name = "com.android.settings.Screen";
    // Registers a resolve entry for the screen's intent so the package manager reports it as
    // present. With checkActivities on, only such intents can be started.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(screen, info);
  }

  private static void assertScreen(Intent expected, Intent actual) {
    // filterEquals compares action, data, type, component and categories but not extras, so any
    // extras the bridge adds are ignored here.
    assertTrue(actual + " is not " + expected, expected.filterEquals(actual));
  }

  @Test public void pageAsksForLocationBatteryAndDeviceFacts() {
    assertFalse(bridge.hasLocationPermission());
    bridge.requestLocationPermission();
    shadowOf(Looper.getMainLooper()).idle();
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // Denied for good: no dialog comes any more, so app settings open instead.
    assertScreen(APP_INFO, opened(bridge::requestLocationPermission));
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertTrue(bridge.hasLocationPermission());

    LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    // Both providers are off here. Turning on only the network provider is enough for locationOn
    // to report true.
    assertFalse(bridge.locationOn());
    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    assertTrue(bridge.locationOn());

    PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
    // Battery optimization counts as restricting the app until the package is marked as ignoring
    // it.
    assertTrue(bridge.batteryRestricted());
    shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    assertFalse(bridge.batteryRestricted());
    // With activity checking off every intent can start, so the first choice is the direct request
    // naming this package.
    assertScreen(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, PACKAGE), opened(bridge::openBatterySettings));

    ComponentName xiaomi = new ComponentName("com.miui.securitycenter",
        "com.miui.permcenter.autostart.AutoStartManagementActivity");
    // Likewise, the first autostart choice is this vendor's component.
    assertEquals(xiaomi, opened(bridge::openAutostartSettings).getComponent());

    ShadowBuild.setManufacturer("HUAWEI");
    assertEquals("HUAWEI", bridge.maker());
  }

  @Test public void settingsScreensFallBackWhenMissing() {
    // From here an intent starts only if installed() registered it, so the bridge must skip
    // screens that don't resolve.
    shadowOf(app).checkActivities(true);
    installed(APP_INFO);
    assertScreen(APP_INFO, opened(bridge::openBatterySettings));
    // Neither the battery screen nor an autostart screen is present yet, so both calls fall back
    // to app details.
    assertScreen(APP_INFO, opened(bridge::openAutostartSettings));

    installed(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    // Once the battery optimization list resolves, it is preferred over app details.
    assertScreen(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), opened(bridge::openBatterySettings));

    ComponentName honor = new ComponentName("com.hihonor.systemmanager",
        "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(honor);
    assertEquals(honor, opened(bridge::openAutostartSettings).getComponent());
    // Each bridge call started exactly one screen, so nothing is left queued.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
