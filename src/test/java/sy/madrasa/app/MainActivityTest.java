/*
 * Launches MainActivity under Robolectric and checks the setup screen, the school code lookup,
 * address entry, QR scanning, the WebView's navigation rules, file picking, back handling and
 * state restore. The saved school lives in the "school" preferences under "url", and it decides
 * whether launch shows setup or the web view. Code lookups go over https to a LocalServer created
 * before each test and closed after it, so await polls and idles the main looper until the
 * background result arrives. WebView callbacks are called directly on the clients the activity
 * registered, using hand-built requests.
 */
package sy.madrasa.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * This is saved as the school in most tests. Its dashboard page is what a launch without a page
   * opens.
   */
  private static final String SCHOOL = "https://school.example/";
  private final Application app = RuntimeEnvironment.getApplication();
  private LocalServer directory;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  @Before public void setUp() throws Exception {
    directory = new LocalServer();
  }

  @After public void tearDown() {
    directory.close();
  }

  private void saveSchool() {
    // commit writes synchronously, so the preference is in place before the next launch reads it.
    app.getSharedPreferences("school", Context.MODE_PRIVATE).edit().putString("url", SCHOOL).commit();
  }

  private void launch(String page) {
    Intent intent = new Intent(app, MainActivity.class);
    if (page != null) intent.putExtra("url", page);
    // setup runs create through resume and makes the activity visible, so all startup work has run
    // when this returns.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    web = activity.findViewById(R.id.web);
  }

  private String loaded() {
    return shadowOf(web).getLastLoadedUrl();
  }

  /** The text a view shows, or null when it is hidden. */
  private String text(int id) {
    TextView view = activity.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  private boolean shown(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 200 times at 25 ms, about 5 s in all. Each round idles the main looper so
    // results posted from background lookups are delivered.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /** Types into a setup box and submits with the keyboard's Go. */
  private void type(int box, String value) {
    ((EditText) activity.findViewById(box)).setText(value);
    ((EditText) activity.findViewById(box)).onEditorAction(EditorInfo.IME_ACTION_GO);
  }

  /**
   * Builds a minimal GET request with a gesture and no redirect. Only the URL and the main-frame
   * flag vary between tests.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void firstStartShowsSetupOrTheSavedSchool() {
    launch(null);
    // With nothing saved, setup opens in code mode with the scan button.
    assertTrue(shown(R.id.setup) && shown(R.id.code) && shown(R.id.scan));
    assertFalse(shown(R.id.web) || shown(R.id.address));
    assertEquals(app.getString(R.string.code_title), text(R.id.setup_title_text));
    assertEquals(app.getString(R.string.use_address), text(R.id.switch_mode));

    saveSchool();
    launch(null);
    assertTrue(shown(R.id.web));
    assertFalse(shown(R.id.setup));
    assertEquals(SCHOOL + "dashboard", loaded());
    // A page path is joined to the saved school root with a single slash, so "/timetable" gives
    // school.example/timetable.
    launch("/timetable");
    assertEquals(SCHOOL + "timetable", loaded());
  }

  @Test public void launchPageIsOnlyASingleSlashPathOnTheSchool() {
    saveSchool();
    // A protocol-relative path and a full URL on another site are both ignored, which leaves the
    // dashboard.
    for (String page : new String[] {"//other.example/x", "https://other.example/x"}) {
      launch(page);
      assertEquals(page, SCHOOL + "dashboard", loaded());
    }
  }

  @Test public void typedCodeIsLookedUpAndOpened() throws Exception {
    launch(null);
    directory.reply = "{\"name\": \"Al Noor\", \"url\": \"https://alnoor.example/home\"}";
    ((EditText) activity.findViewById(R.id.code)).setText(" Al-Noor \u0661\u0662 ");
    activity.findViewById(R.id.open).performClick();
    // While the lookup runs, the open button shows the looking text. The request reaches the
    // LocalServer because https is redirected there.
    assertEquals(app.getString(R.string.looking), text(R.id.open));
    await(() -> shown(R.id.web));
    assertEquals("GET /app/schools/al-noor12.json", directory.requests.get(0)[0]);
    assertEquals("https://alnoor.example/", loaded());
    assertEquals("https://alnoor.example/", activity.schoolUrl());
    assertEquals(app.getString(R.string.setup_open), text(R.id.open));
  }

  @Test public void codeLookupFailuresAreTold() throws Exception {
    launch(null);
    // 404 and 410 mean the code is unknown, and a server error means the lookup failed. A reply
    // whose address is plain http is also reported as a failure.
    Object[][] cases = {
        {404, "{}", R.string.code_unknown},
        {410, "{}", R.string.code_unknown},
        {500, "{}", R.string.lookup_failed},
        {200, "{\"url\": \"http://plain.example/\"}", R.string.lookup_failed},
    };
    for (Object[] c : cases) {
      directory.status = (Integer) c[0];
      directory.reply = (String) c[1];
      type(R.id.code, "alnoor");
      // The open button is disabled during a lookup, so its return to enabled marks the lookup as
      // done.
      await(() -> activity.findViewById(R.id.open).isEnabled());
      assertEquals("status " + c[0], app.getString((Integer) c[2]), text(R.id.setup_error));
    }
    // "-" fails normalization locally and shows the code error without a request, so the request
    // count equals the number of cases.
    type(R.id.code, "-");
    assertEquals(app.getString(R.string.code_error), text(R.id.setup_error));
    assertEquals(cases.length, directory.requests.size());
    // No failed lookup saved anything.
    assertNull(activity.schoolUrl());
  }

  @Test public void typedAddressIsCleanedSavedAndOpened() {
    launch(null);
    activity.findViewById(R.id.switch_mode).performClick();
    assertTrue(shown(R.id.address));
    assertFalse(shown(R.id.code));
    assertEquals(app.getString(R.string.setup_title), text(R.id.setup_title_text));
    // "word" is rejected as an address. " School .Example/path " is then trimmed, stripped of
    // spaces, lowercased and cut to its root.
    type(R.id.address, "word");
    assertEquals(app.getString(R.string.setup_error), text(R.id.setup_error));
    type(R.id.address, " School .Example/path ");
    assertEquals(SCHOOL, loaded());
    assertEquals(SCHOOL, activity.schoolUrl());
  }

  @Test public void scanGivesACodeLinkOrAnAddress() throws Exception {
    launch(null);
    activity.findViewById(R.id.scan).performClick();
    // Scan starts the embedded capture activity for a result, limited to QR codes and showing the
    // app's prompt.
    Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
    assertEquals("QR_CODE", scanner.getStringExtra(Intents.Scan.FORMATS));
    assertEquals(app.getString(R.string.scan_prompt), scanner.getStringExtra(Intents.Scan.PROMPT_MESSAGE));

    scanned(scanner, "not a school!");
    assertEquals(app.getString(R.string.scan_unknown), text(R.id.setup_error));

    directory.reply = "{\"url\": \"https://alnoor.example/\"}";
    // A directory link of the form /s/<code>/ is treated as a code and looked up, not opened
    // directly.
    scanned(scanner, "https://directory.example/s/al-noor12/");
    await(() -> shown(R.id.web));
    assertEquals("GET /app/schools/al-noor12.json", directory.requests.get(0)[0]);
    assertEquals("https://alnoor.example/", activity.schoolUrl());

    // A bare address must be confirmed. The dialog names the host, and only the positive button
    // saves and loads it.
    scanned(scanner, "school.example");
    AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals(app.getString(R.string.confirm_open, "school.example"), shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(SCHOOL, activity.schoolUrl());
    assertEquals(SCHOOL, loaded());
  }

  private void scanned(Intent scanner, String contents) {
    // Hands the activity a scan result the way the capture activity would return it.
    shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
  }

  @Test public void schoolPagesStayOthersGoOutAndFailuresShowTheOfflinePage() throws Exception {
    saveSchool();
    launch(null);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Pages on the saved school's site stay in the WebView. Any other site returns true and opens
    // in an outside app through ACTION_VIEW.
    assertFalse(client.shouldOverrideUrlLoading(web, request(SCHOOL + "grades", true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://maps.example/place", true)));
    Intent out = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://maps.example/place", out.getDataString());

    client.onPageStarted(web, SCHOOL + "grades", null);
    // The progress bar shows while a page loads and hides once it finishes.
    shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
    assertTrue(shown(R.id.progress));
    assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress());
    client.onPageFinished(web, SCHOOL + "grades");
    assertFalse(shown(R.id.progress));

    // Errors for subresources such as an image are ignored, so the loaded URL stays at the
    // dashboard. Only a main-frame error swaps in the offline asset.
    client.onReceivedError(web, request(SCHOOL + "logo.png", false), null);
    assertEquals(SCHOOL + "dashboard", loaded());
    client.onReceivedError(web, request(SCHOOL + "grades", true), null);
    assertEquals("file:///android_asset/offline.html", loaded());

    // The offline page's own links: Retry, then Change.
    List<String> links = new ArrayList<>();
    // Reads the links from the bundled offline page itself, so a change to its hrefs fails here
    // instead of breaking Retry and Change unnoticed.
    Matcher href = Pattern.compile("href=\"([^\"]+)\"")
        .matcher(new String(app.getAssets().open("offline.html").readAllBytes(), StandardCharsets.UTF_8));
    while (href.find()) links.add(href.group(1));
    assertEquals(List.of("schoolapp://retry", "schoolapp://change"), links);
    assertTrue(client.shouldOverrideUrlLoading(web, request(links.get(0), true)));
    // Retry reloads the page that failed, not the dashboard.
    assertEquals(SCHOOL + "grades", loaded());
    assertTrue(client.shouldOverrideUrlLoading(web, request(links.get(1), true)));
    // Change leaves the school and returns to setup.
    assertTrue(shown(R.id.setup));
    assertFalse(shown(R.id.web));
  }

  @Test public void newLaunchWithAPageNavigatesThere() {
    saveSchool();
    launch(null);
    // A new intent without a page leaves the dashboard showing. One with a page path moves the
    // running activity to that page.
    controller.newIntent(new Intent(app, MainActivity.class));
    assertEquals(SCHOOL + "dashboard", loaded());
    controller.newIntent(new Intent(app, MainActivity.class).putExtra("url", "/news/7"));
    assertEquals(SCHOOL + "news/7", loaded());
  }

  @Test public void fileInputGetsThePickedFilesOrNull() {
    saveSchool();
    launch(null);
    List<Uri[]> answers = new ArrayList<>();
    // The chooser runs in multiple mode with two accept types, and both must reach the picker
    // along with permission to select several files.
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
      @Override public String[] getAcceptTypes() { return new String[] {"image/*", "application/pdf"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
    ClipData two = ClipData.newRawUri("files", Uri.parse("content://files/1"));
    two.addItem(new ClipData.Item(Uri.parse("content://files/2")));
    Intent both = new Intent();
    both.setClipData(two);
    // The first round returns two URIs in ClipData, and the second cancels with no data.
    for (Intent picked : new Intent[] {both, null}) {
      assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, params));
      Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
      assertArrayEquals(params.getAcceptTypes(), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
      assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
      shadowOf(activity).receiveResult(picker, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
    }
    // The two URIs arrive together in one array, and a cancel still answers the callback with
    // null. Each chooser therefore gets exactly one answer, two in all.
    assertArrayEquals(new Uri[] {Uri.parse("content://files/1"), Uri.parse("content://files/2")}, answers.get(0));
    assertEquals(2, answers.size());
    assertNull(answers.get(1));
  }

  @Test public void backGoesBackInTheWebViewElseMovesTheTaskBack() {
    // Makes the activity receive back presses through OnBackInvokedCallback, which back() below
    // invokes.
    ShadowApplication.setEnableOnBackInvokedCallback(true);
    saveSchool();
    launch(null);
    shadowOf(web).setCanGoBack(true);
    back();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    shadowOf(web).setCanGoBack(false);
    back();
    // With no history left, back does not call goBack again and moves the task to the background
    // instead.
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  /** Back as Android 13 and newer deliver it: to the window's topmost back callback. */
  private void back() {
    // Reaches the dispatcher through the view root and calls its topmost callback, which is the
    // activity's own.
    activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
  }

  @Test public void notificationPermissionIsAskedOnceOnAFreshStart() {
    launch(null);
    // A fresh start asks only for the notification permission.
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // The second launch in the same test shares the first one's application and preferences, and
    // it asks for nothing.
    launch(null);
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test public void recreationRestoresTheWebViewInsteadOfTheLaunchIntent() {
    saveSchool();
    launch("/timetable");
    shadowOf(web).pushEntryToHistory(SCHOOL + "grades");
    // Recreate keeps the launch intent with "/timetable", so finding "grades" shows that the
    // WebView's saved state won over the intent.
    controller.recreate();
    activity = controller.get();
    web = activity.findViewById(R.id.web);
    assertTrue(shown(R.id.web));
    assertEquals(SCHOOL + "grades", loaded());
  }
}
