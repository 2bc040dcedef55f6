/*
 * Initializes Firebase from the bundled google-services.json asset, then fetches the messaging
 * token and stores it in the "push" preferences. MainActivity.onCreate calls start(), which skips
 * initialization when a Firebase app already exists; token() reads the stored value for the page
 * bridge and returns an empty string until a token arrives.
 */
package sy.madrasa.app;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts Firebase by hand from the bundled google-services.json asset and
 * keeps the current push token.
 */
final class Push {
	private static final String PREFS = "push";

	private Push() {}

	static void start(Context context) {
		try {
			if (FirebaseApp.getApps(context).isEmpty()) {
				JSONObject json = read(context);
				JSONObject project = json.getJSONObject("project_info");
				// Uses the client entry whose package_name matches this app.
				JSONObject client = client(json.getJSONArray("client"), context.getPackageName());
				FirebaseOptions options = new FirebaseOptions.Builder()
						.setProjectId(project.getString("project_id"))
						.setGcmSenderId(project.getString("project_number"))
						.setApplicationId(client.getJSONObject("client_info").getString("mobilesdk_app_id"))
						.setApiKey(client.getJSONArray("api_key").getJSONObject(0).getString("current_key"))
						.build();
				FirebaseApp.initializeApp(context, options);
			}

			// The token arrives asynchronously; only success is saved, so a failed fetch leaves
			// any earlier token in place.
			FirebaseMessaging.getInstance().getToken()
					.addOnSuccessListener(token -> save(context, token));
		} catch (Throwable ignored) {
			// An incomplete Firebase configuration must never affect
			// loading, selecting a school, or scanning.
		}
	}

	private static JSONObject client(JSONArray array, String packageName) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			String clientPackage = item.getJSONObject("client_info")
					.getJSONObject("android_client_info")
					.optString("package_name");
			if (packageName.equals(clientPackage)) {
				return item;
			}
		}
		// With no matching package the first entry is used; an empty array throws here, which
		// start() catches.
		return array.getJSONObject(0);
	}

	private static JSONObject read(Context context) throws Exception {
		try (InputStream input = context.getAssets().open("google-services.json")) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// Copies until read returns -1 (or 0); the whole file is parsed as one JSON object.
			while ((read = input.read(buffer)) > 0) {
				output.write(buffer, 0, read);
			}
			return new JSONObject(output.toString("UTF-8"));
		}
	}

	/** A refresh can deliver the same token, so a repeat write is harmless. */
	static void save(Context context, String token) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.edit().putString("token", token).apply();
	}

	static String token(Context context) {
		// Empty until the first successful token fetch.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getString("token", "");
	}
}
