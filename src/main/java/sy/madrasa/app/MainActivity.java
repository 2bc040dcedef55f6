/*
 * Hosts a school's web app in a WebView and, until a school address is saved, shows a setup panel
 * where the user types an address, enters a code, or scans a QR code; codes are resolved against
 * the directory on a background thread. The chosen address is kept in the "school" preferences,
 * and schoolUrl() reads it back for the launch path, the WebView's link filter and the page
 * bridge, so it must be saved before the school is opened. Main-frame load failures show a bundled
 * offline page whose schoolapp: links retry or reopen setup, and file-chooser and scan results
 * both return through onActivityResult.
 */
package sy.madrasa.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends Activity {
	private static final String PREFS = "school";
	private static final String KEY_URL = "url";

	/** Loaded when the school is unreachable. */
	private static final String OFFLINE_PAGE =
			"file:///android_asset/offline.html";

	/**
	 * Request code for the upload picker, checked in onActivityResult only after a scan result has
	 * been ruled out.
	 */
	private static final int PICK_FILE = 1;

	private WebView web;
	private ProgressBar progress;
	private View setup;
	private EditText addressBox, codeBox;
	private TextView setupError, setupTitle, setupHelp, switchMode;
	private Button openButton;
	private Button scanButton;
	/**
	 * Callback the WebView gave for the open file chooser; it must be answered once, so a new
	 * chooser first answers the old one with null, and it is cleared after delivery.
	 */
	private ValueCallback<Uri[]> pendingUpload;
	/** The page that failed, kept so "retry" always has somewhere to go. */
	private String lastUrl;
	/**
	 * True while setup shows the typed-address field rather than the code field; submitSetup uses
	 * it to choose between saving an address and looking up a code.
	 */
	private boolean addressMode;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.activity_main);

		web = findViewById(R.id.web);
		progress = findViewById(R.id.progress);
		setup = findViewById(R.id.setup);
		addressBox = findViewById(R.id.address);
		setupError = findViewById(R.id.setup_error);
		codeBox = findViewById(R.id.code);
		setupTitle = findViewById(R.id.setup_title_text);
		setupHelp = findViewById(R.id.setup_help_text);
		switchMode = findViewById(R.id.switch_mode);
		openButton = findViewById(R.id.open);
		scanButton = findViewById(R.id.scan);

		// The bridge and both clients must be in place before any load below, including the state
		// restore.
		configureWebView();
		// Push.start catches every failure, so a missing or partial Firebase configuration cannot
		// stop the activity from starting.
		Push.start(this);
		// The back callback is available from Android 13.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
					this::goBackOrLeave);
		}
		// Asks at most once, and only on a fresh launch: the flag in activity preferences is
		// written before the request, so a denial or rotation never prompts again.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && state == null
				&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED) {
			SharedPreferences asked = getPreferences(MODE_PRIVATE);
			if (!asked.getBoolean("asked_notifications", false)) {
				asked.edit().putBoolean("asked_notifications", true).apply();
				requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 20);
			}
		}

		openButton.setOnClickListener(view -> submitSetup());
		TextView.OnEditorActionListener submit = (view, id, event) -> {
			if (id == EditorInfo.IME_ACTION_GO) { submitSetup(); return true; }
			return false;
		};
		addressBox.setOnEditorActionListener(submit);
		codeBox.setOnEditorActionListener(submit);
		scanButton.setOnClickListener(view -> startScan());
		switchMode.setOnClickListener(view -> showSetupMode(!addressMode));

		// When recreated, the WebView takes back its history from the bundle saved in
		// onSaveInstanceState, and the launch intent's page is not loaded again.
		if (state != null) {
			web.restoreState(state);
			return;
		}

		String school = schoolUrl();
		if (school == null) {
			showSetup();
		} else {
			openSchool(pageFrom(getIntent(), school));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String school = schoolUrl();
		// Only intents carrying a page extra navigate; a plain relaunch leaves the current page
		// alone.
		if (school == null || intent.getStringExtra(KEY_URL) == null) {
			return;
		}
		openSchool(pageFrom(intent, school));
	}

	/**
	 * Where a launch intent says the school wants us to land.
	 *
	 * The page is only ever a path on the school's own host. An address a
	 * notification merely carries must never become somewhere else that is
	 * handed the session, and anything relative with another host in it does.
	 */
	private String pageFrom(Intent intent, String school) {
		String page = intent == null ? null : intent.getStringExtra("url");
		if (page == null || !page.startsWith("/") || page.startsWith("//")) {
			page = "/dashboard";
		}
		return school.replaceAll("/+$", "") + page;
	}

	/**
	 * Null until an address is saved; onCreate and onNewIntent treat null as not yet set up.
	 */
	String schoolUrl() {
		return getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_URL, null);
	}

	private void showSetup() {
		web.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		setup.setVisibility(View.VISIBLE);
		// Setup always opens in code mode; the switch link toggles to address entry.
		showSetupMode(false);
	}

	private void showSetupMode(boolean address) {
		addressMode = address;
		setupError.setVisibility(View.GONE);
		setupTitle.setText(address ? R.string.setup_title : R.string.code_title);
		setupHelp.setText(address ? R.string.setup_help : R.string.code_help);
		addressBox.setVisibility(address ? View.VISIBLE : View.GONE);
		codeBox.setVisibility(address ? View.GONE : View.VISIBLE);
		scanButton.setVisibility(address ? View.GONE : View.VISIBLE);
		switchMode.setVisibility(View.VISIBLE);
		switchMode.setText(address ? R.string.use_code : R.string.use_address);
	}

	private void submitSetup() {
		if (addressMode) {
			saveAddress();
		} else {
			lookUp(codeBox.getText().toString());
		}
	}

	private void showSetupError(int resource) {
		setupError.setText(resource);
		setupError.setVisibility(View.VISIBLE);
	}

	/**
	 * Disables the open and scan buttons and relabels open while a lookup runs; lookUp re-enables
	 * them on the UI thread.
	 */
	private void setBusy(boolean busy) {
		openButton.setEnabled(!busy);
		scanButton.setEnabled(!busy);
		openButton.setText(busy ? R.string.looking : R.string.setup_open);
	}

	private void lookUp(String raw) {
		// normalize returns null for input it rejects, which shows the code error without any
		// network call.
		String code = SchoolCode.normalize(raw);
		if (code == null) {
			showSetupError(R.string.code_error);
			return;
		}

		setupError.setVisibility(View.GONE);
		setBusy(true);
		String request = SchoolCode.lookupUrl(BuildConfig.DIRECTORY_URL, code);
		// Network I/O runs off the main thread; the outcome is copied into effectively final
		// locals and handed back through runOnUiThread.
		new Thread(() -> {
			String found = null;
			// Any outcome other than 404 or 410, whether another status, an exception or a 200
			// reply that yields no address, keeps this generic message; only those two statuses
			// report the code as unknown.
			int failure = R.string.lookup_failed;
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(request).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// Redirects are not followed, so a 3xx reply takes the failure path instead of
				// fetching another location.
				connection.setInstanceFollowRedirects(false);
				connection.setRequestProperty("Accept", "application/json");
				int status = connection.getResponseCode();
				if (status == 404 || status == 410) {
					failure = R.string.code_unknown;
				} else if (status == 200) {
					found = SchoolCode.addressFromReply(readSmall(connection.getInputStream()), false);
				}
			} catch (Exception ignored) {
				found = null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			String address = found;
			int message = failure;
			runOnUiThread(() -> {
				// The activity may have finished while the request ran; its views are then left
				// untouched.
				if (isFinishing()) {
					return;
				}
				setBusy(false);
				if (address == null) {
					showSetupError(message);
				} else {
					rememberAndOpen(address);
				}
			});
		}).start();
	}

	/**
	 * Reads in 4 KB chunks and throws once more than 65536 bytes have built up; lookUp's catch
	 * turns that into a failed lookup.
	 */
	private static String readSmall(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
			if (output.size() > 65536) {
				throw new IOException("too big");
			}
		}
		input.close();
		return output.toString("UTF-8");
	}

	private void startScan() {
		new IntentIntegrator(this)
				.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
				.setPrompt(getString(R.string.scan_prompt))
				.setBeepEnabled(false)
				.setOrientationLocked(false)
				.initiateScan();
	}

	private void useScan(String contents) {
		// fromScan returns null for unrecognized content, a code that goes through the same lookup
		// as a typed one, or a direct address that the user must confirm first.
		SchoolCode.Scan scan = SchoolCode.fromScan(contents, BuildConfig.DIRECTORY_URL, false);
		if (scan == null) {
			showSetupError(R.string.scan_unknown);
			return;
		}

		if (scan.code != null) {
			codeBox.setText(scan.code);
			lookUp(scan.code);
			return;
		}

		String host = Uri.parse(scan.address).getHost();
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.confirm_open, host))
				.setPositiveButton(R.string.confirm_yes, (dialog, id) -> rememberAndOpen(scan.address))
				.setNegativeButton(R.string.confirm_no, null)
				.show();
	}

	private void saveAddress() {
		// clean returns null for text it will not accept, which is shown as the setup error.
		String address = SchoolAddress.clean(addressBox.getText().toString(), false);
		if (address == null) {
			setupError.setText(R.string.setup_error);
			setupError.setVisibility(View.VISIBLE);
			return;
		}
		rememberAndOpen(address);
	}

	private void rememberAndOpen(String address) {
		// Saved before loading, since the link filter and the page bridge read schoolUrl() to
		// decide what belongs to the school.
		getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_URL, address).apply();
		openSchool(address);
	}

	private void openSchool(String address) {
		// Hides the keyboard left open by the setup fields before the panel disappears.
		InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (input != null) {
			input.hideSoftInputFromWindow(setup.getWindowToken(), 0);
		}
		setup.setVisibility(View.GONE);
		web.setVisibility(View.VISIBLE);
		web.loadUrl(address);
	}

	private void configureWebView() {
		WebSettings settings = web.getSettings();
		// Required for this WebView.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportMultipleWindows(false);
		settings.setMediaPlaybackRequiresUserGesture(true);
		// Appends " SchoolApp/1.0.0" with the current VERSION_NAME to the stock user agent.
		settings.setUserAgentString(settings.getUserAgentString() + " SchoolApp/" + BuildConfig.VERSION_NAME);
		// Exposes AppBridge to page scripts as window.MadrasaApp; its tracking call checks that
		// the API address is on the saved school's site.
		web.addJavascriptInterface(new AppBridge(this), "MadrasaApp");

		CookieManager.getInstance().setAcceptCookie(true);

		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				String scheme = uri.getScheme() == null ? "" : uri.getScheme();

				// Offline-page buttons use this scheme.
				if (scheme.equals("schoolapp")) {
					if ("retry".equals(uri.getHost())) {
						view.loadUrl(lastUrl != null ? lastUrl : schoolUrl());
					} else if ("change".equals(uri.getHost())) {
						showSetup();
					}
					return true;
				}

				String school = schoolUrl();
				// Returning false lets the WebView load same-site pages itself, keeping them in
				// this session with the bridge attached.
				if (SchoolAddress.sameSite(school, uri.toString())) {
					return false;
				}

				// Open anything that does not belong to the school outside an
				// app-controlled WebView, without receiving its result.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (android.content.ActivityNotFoundException ignored) {
					// Nothing is installed for this scheme.
				}
				// True in both outcomes, so the WebView stays on its current page.
				return true;
			}

			@Override public void onPageStarted(WebView view, String url, Bitmap icon) {
				progress.setVisibility(View.VISIBLE);
			}

			@Override public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				// Writes cookies to storage after each page so a login outlives the process.
				CookieManager.getInstance().flush();
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request,
										WebResourceError error) {
				// Only fail CLOSED for the main document. A broken image must
				// not take down a school that is actually working.
				if (request.isForMainFrame()) {
					// The failed address is kept before the offline page loads, so retry returns
					// to it rather than to the offline page.
					lastUrl = request.getUrl().toString();
					view.loadUrl(OFFLINE_PAGE);
				}
			}
		});

		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int value) {
				progress.setProgress(value);
			}

			// Lets the site pick files to upload.
			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
											 FileChooserParams params) {
				if (pendingUpload != null) {
					// The earlier chooser is answered with null before it is replaced.
					pendingUpload.onReceiveValue(null);
				}
				pendingUpload = callback;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				String[] accepts = params.getAcceptTypes();
				if (accepts != null && accepts.length > 0
						&& accepts[0] != null && !accepts[0].isEmpty()) {
					intent.putExtra(Intent.EXTRA_MIME_TYPES, accepts);
				}
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
						params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
				try {
					startActivityForResult(intent, PICK_FILE);
					return true;
				} catch (android.content.ActivityNotFoundException e) {
					// Returning false tells the WebView no chooser is shown, and the callback is
					// dropped so it is never answered twice.
					pendingUpload = null;
					return false;
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int code, int result, Intent data) {
		super.onActivityResult(code, result, data);
		// The scan library's parser returns non-null only for its own request, so it is checked
		// first; a cancelled scan has null contents and does nothing.
		IntentResult scan = IntentIntegrator.parseActivityResult(code, result, data);
		if (scan != null) {
			if (scan.getContents() != null) {
				useScan(scan.getContents());
			}
			return;
		}
		if (code != PICK_FILE || pendingUpload == null) {
			return;
		}
		// Stays null on cancel, which the WebView takes as no files; multi-select results arrive
		// as ClipData, a single pick as getData.
		Uri[] picked = null;
		if (result == RESULT_OK && data != null) {
			if (data.getClipData() != null) {
				picked = new Uri[data.getClipData().getItemCount()];
				for (int i = 0; i < picked.length; i++) {
					picked[i] = data.getClipData().getItemAt(i).getUri();
				}
			} else if (data.getData() != null) {
				picked = new Uri[] { data.getData() };
			}
		}
		// Delivered even when null, then cleared so the next chooser can open.
		pendingUpload.onReceiveValue(picked);
		pendingUpload = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// On Android 13 and newer, predictive Back is handled by the
		// callback above. Doing both would navigate twice.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK
				&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
			goBackOrLeave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBackOrLeave() {
		// Goes back only while the page is visible and has history; otherwise the task moves to
		// the background instead of finishing, keeping the activity and its page.
		if (web.getVisibility() == View.VISIBLE && web.canGoBack()) {
			web.goBack();
		} else {
			moveTaskToBack(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Saves the WebView history that onCreate restores.
		web.saveState(state);
	}
}
