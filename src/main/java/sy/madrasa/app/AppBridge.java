package sy.madrasa.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

/** The bridge the loaded page reaches as window.MadrasaApp. */
public class AppBridge {
	private final MainActivity activity;

	AppBridge(MainActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void startTracking(String apiUrl, String token, String wsUrl) {
		// The page can start tracking only when SchoolAddress.sameSite accepts the API address
		// against the saved school address, and only with a non-empty token. Otherwise the call
		// does nothing.
		if (!SchoolAddress.sameSite(activity.schoolUrl(), apiUrl) || token == null || token.isEmpty()) {
			return;
		}
		// Methods marked @JavascriptInterface run on a WebView background thread, so work that
		// touches the service or the activity is posted to the UI thread.
		activity.runOnUiThread(() -> TripService.start(activity, apiUrl, token, wsUrl));
	}

	@JavascriptInterface
	public void stopTracking() {
		activity.runOnUiThread(() -> TripService.stop(activity));
	}

	@JavascriptInterface
	public boolean isTracking() {
		return TripService.running;
	}

	/**
	 * This is the request code for the location prompt. It differs from the notification prompt
	 * (20) and the file picker (1) in MainActivity.
	 */
	static final int ASK_LOCATION = 21;

	@JavascriptInterface
	public boolean hasLocationPermission() {
		return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	@JavascriptInterface
	public void requestLocationPermission() {
		activity.runOnUiThread(() -> {
			// Once asked and no rationale is offered any more, Android will not
			// show the dialog again, so the user is sent to app settings.
			boolean deniedBefore = !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
					&& activity.getPreferences(Context.MODE_PRIVATE).getBoolean("asked_location", false);
			if (deniedBefore) {
				openAppSettings();
				return;
			}
			// The flag is written before the first request. Any later call that finds no rationale
			// to show then goes to app settings instead.
			activity.getPreferences(Context.MODE_PRIVATE)
					.edit().putBoolean("asked_location", true).apply();
			activity.requestPermissions(new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
			}, ASK_LOCATION);
		});
	}

	@JavascriptInterface
	public boolean locationOn() {
		// GPS needs the device's location switch on, not merely the
		// per-app permission above.
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		try {
			return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ignored) {
			// A failed query counts as location on.
			return true;
		}
	}

	/** True when the OS applies battery optimization to this app. */
	@JavascriptInterface
	public boolean batteryRestricted() {
		PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		return !power.isIgnoringBatteryOptimizations(activity.getPackageName());
	}

	/** Asks Android to take this app off its battery-optimization list.
	 *  Requires REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in the manifest; if that
	 *  screen cannot be opened, falls back to the generic battery list, then
	 *  to app info. */
	@JavascriptInterface
	public void openBatterySettings() {
		activity.runOnUiThread(() -> {
			try {
				// The direct request is only tried when the permission is declared.
				if (!declares(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
					// Throwing here reuses the catch below, so a missing declaration falls through
					// to the generic battery list, then to app info.
					throw new IllegalStateException("not declared");
				}
				activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
						Uri.parse("package:" + activity.getPackageName())));
			} catch (Exception err) {
				try {
					activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
				} catch (Exception err2) {
					openAppSettings();
				}
			}
		});
	}

	/** Tries each known Xiaomi/Huawei/Honor/OPPO/vivo screen that controls
	 *  starting this app in the background, falling back to app info when
	 *  none of them opens. */
	@JavascriptInterface
	public void openAutostartSettings() {
		activity.runOnUiThread(() -> {
			String[][] targets = {
					{"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
					{"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
					{"com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
					{"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
					{"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
			};
			// The first screen that opens wins. A component that is absent on this device makes
			// startActivity throw, and the next one is tried.
			for (String[] target : targets) {
				try {
					activity.startActivity(new Intent().setComponent(new ComponentName(target[0], target[1])));
					return;
				} catch (Exception ignored) {
					// Try the next one.
				}
			}
			openAppSettings();
		});
	}

	/** The device manufacturer, or an empty string when unknown. */
	@JavascriptInterface
	public String maker() {
		return android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER;
	}

	/** The last push token saved by Push, or an empty string. */
	@JavascriptInterface
	public String pushToken() {
		return Push.token(activity);
	}

	private boolean declares(String permission) {
		try {
			String[] requested = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			// requestedPermissions is null when the app requests no permissions at all.
			if (requested == null) return false;
			for (String one : requested) {
				if (permission.equals(one)) return true;
			}
		} catch (Exception ignored) {
			// Missing info is treated as "not declared" — the caller's
			// fallback chain handles it.
		}
		return false;
	}

	private void openAppSettings() {
		try {
			activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + activity.getPackageName())));
		} catch (Exception ignored) {
			// Nothing more to fall back to.
		}
	}
}
