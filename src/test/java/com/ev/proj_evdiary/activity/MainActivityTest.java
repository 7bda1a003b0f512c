/*
 * Drives MainActivity under Robolectric and checks what the user sees: permission prompts, the
 * start, diary and no-connection pages, WebView link and error handling, the contact and file
 * pickers, and the Back and exit dialog. It also covers app indexing across the lifecycle and the
 * Firebase token and push-message flow. Every test shares the application, its default preferences
 * and any RegistrationServer started. setUp marks the app as previously started, so only tests
 * that call serveRegistrations send a registration. tearDown then removes the proxy settings and
 * the server those tests set up.
 */
package com.ev.proj_evdiary.activity;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ev.proj_evdiary.R;
import com.ev.proj_evdiary.service.MyFirebaseMessagingService;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import notifyservice.RegistrationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric gives each test a fresh application, so permissions and preferences set in one test
 * do not leak into the next.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected after a normal start, and kept when phone state is denied.
     */
    private static final String START_PAGE = "file:///android_asset/index.html";
    /**
     * Expected when there is no active network or a page load fails.
     */
    private static final String NO_CONNECTION = "file:///android_asset/index_nc.html";
    /**
     * Expected once phone state is allowed: mid carries the device ID set in setUp, and fbid
     * carries the stored Firebase token, shown as null when none is stored.
     */
    private static final String DIARY = "http://diary.example/EVDiary/Home?mid=356938035643809&fbid=null&pid=7";
    private Application app;
    /**
     * Set only by serveRegistrations; stays null otherwise, which tearDown relies on.
     */
    private RegistrationServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // With these granted, READ_PHONE_STATE is the only permission left for a start to ask for.
        shadowOf(app).grantPermissions(INTERNET, ACCESS_NETWORK_STATE);
        // registered before: only the registration tests send the first-start registration
        setPreviouslyStarted(true);
    }

    @After
    public void tearDown() {
        // Without this, a later test could send HTTP through a proxy port whose server has
        // stopped.
        if (server != null) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }

    private void setPreviouslyStarted(boolean started) {
        // commit is synchronous, so the flag is stored before the next activity start reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_previously_started), started).commit();
    }

    /**
     * setup takes the activity through create, start and resume. The idle then runs work posted to
     * the main looper, such as page loads, before the caller asserts. A grant stays in force for
     * later starts in the same test.
     */
    private MainActivity start(boolean phoneStateGranted) {
        if (phoneStateGranted) {
            shadowOf(app).grantPermissions(READ_PHONE_STATE);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    private static String shownUrl(Activity activity) {
        // Returns the last URL given to loadUrl, including javascript: URLs, as the contact test
        // relies on.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsStartPageAndAsksForPhoneStateAndInternet() {
        MainActivity activity = start(false);
        assertEquals(START_PAGE, shownUrl(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // On a first start with INTERNET granted, the only request is READ_PHONE_STATE with code
        // 1.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{READ_PHONE_STATE}, request.requestedPermissions);

        shadowOf(app).denyPermissions(INTERNET);
        // With INTERNET denied, a second activity's last request is for INTERNET with code 2.
        request = shadowOf(start(false)).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{INTERNET}, request.requestedPermissions);
    }

    @Test
    public void allowingPhoneStateOpensTheDiaryAndDenyingKeepsTheStartPage() {
        MainActivity activity = start(false);
        // -1 is PackageManager.PERMISSION_DENIED; a denial leaves the start page in place.
        activity.onRequestPermissionsResult(1, new String[]{READ_PHONE_STATE}, new int[]{-1});
        assertEquals(START_PAGE, shownUrl(activity));

        // The shadow grant comes first so the app's own permission state agrees with the result
        // reported as 0 (PERMISSION_GRANTED).
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        activity.onRequestPermissionsResult(1, new String[]{READ_PHONE_STATE}, new int[]{0});
        assertEquals(DIARY, shownUrl(activity));
    }

    @Test
    public void offlineShowsTheNoConnectionPage() {
        // A null active network makes ConnectionDetector report false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(NO_CONNECTION, shownUrl(start(true)));
    }

    // Points the registration URL at the stand-in server, and runs the registration task at once
    private void serveRegistrations() throws IOException {
        server = new RegistrationServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Runs AsyncTask background work on the calling thread, so the registration finishes
        // inside start().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clearing the flag makes the next start behave as a first start.
        setPreviouslyStarted(false);
    }

    private boolean previouslyStarted() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pref_previously_started), false);
    }

    @Test
    public void firstStartRegistersOnceAndStoresTheFlag() throws IOException {
        serveRegistrations();
        start(true);
        // IM is the device ID from setUp, and PN is the package name. FB arrives empty because no
        // Firebase token is stored yet.
        assertEquals("[{IM=356938035643809, PC=10002, FB=, PN=com.ev.proj_evdiary}]", server.registrations.toString());
        assertTrue(previouslyStarted());
        // The first start stored the flag as true, so this start sends nothing and the count stays
        // at 1.
        start(true);
        assertEquals(1, server.registrations.size());
    }

    @Test
    public void emptyOrMissingDeviceIdIsRefusedAndTheFlagStaysFalse() throws IOException {
        serveRegistrations();
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("");
        // The server answers {"success":0} for an empty IM, and the flag then stays false, so the
        // next start registers again.
        start(true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(null);
        // With a null device ID the diary URL carries an empty mid, and the server has received
        // both attempts.
        assertEquals(DIARY.replace("356938035643809", ""), shownUrl(start(true)));
        assertEquals(2, server.registrations.size());
        assertFalse(previouslyStarted());
    }

    /**
     * Exercises both shouldOverrideUrlLoading forms. The proxy answers every WebResourceRequest
     * method with the URL's Uri, so the check holds only while the client reads nothing but
     * getUrl.
     */
    private static boolean override(WebViewClient client, WebView view, String url, boolean requestForm) {
        if (!requestForm) {
            return client.shouldOverrideUrlLoading(view, url);
        }
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return client.shouldOverrideUrlLoading(view, request);
    }

    @Test
    public void telDialsLinkOpensOutsideAndOtherUrlsStayInTheWebView() {
        MainActivity activity = start(true);
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        for (boolean requestForm : new boolean[]{false, true}) {
            // A tel: URL is handed to the dialer with the same data, and loading in the WebView is
            // overridden.
            assertTrue(override(client, webView(activity), "tel:0123456789", requestForm));
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:0123456789", dial.getDataString());

            assertTrue(override(client, webView(activity), "link:https://charge.example/map", requestForm));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://charge.example/map", view.getDataString());

            // A plain http URL stays in the WebView, so false is returned and no activity starts.
            assertFalse(override(client, webView(activity), "http://diary.example/EVDiary/Trips", requestForm));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void loadErrorsShowTheNoConnectionPage() {
        MainActivity activity = start(true);
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // The older overload, which takes an error code, a description and the failing URL.
        client.onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "host lookup", DIARY);
        assertEquals(NO_CONNECTION, shownUrl(activity));

        // Reloading the diary first means the next assertion sees a fresh switch, not the page
        // left over from the first error.
        webView(activity).loadUrl(DIARY);
        // The newer overload, given null request and error, must still switch to the no-connection
        // page.
        client.onReceivedError(webView(activity), null, null);
        assertEquals(NO_CONNECTION, shownUrl(activity));
    }

    /**
     * Builds a one-row cursor with the given column names.
     */
    private static RoboCursor cursor(List<String> columns, Object... row) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(columns);
        cursor.setResults(new Object[][]{row});
        return cursor;
    }

    @Test
    public void pickedContactGoesBackToThePage() {
        MainActivity activity = start(true);
        // Picking returns this contact URI, whose last segment, 7, is also the _id the cursor
        // reports.
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        ShadowContentResolver contacts = shadowOf(activity.getContentResolver());
        contacts.setCursor(contact, cursor(Arrays.asList("_id", "display_name", "has_phone_number"), "7", "Ann O'Neil", "1"));
        RoboCursor phones = cursor(Arrays.asList("data1"), "+44 7700 900123");
        contacts.setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phones);
        contacts.setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, cursor(Arrays.asList("data1"), "ann@ev.example"));

        ((MainActivity.JSPage) shadowOf(webView(activity)).getJavascriptInterface("Android")).openContact();
        // openContact, called by the page through the "Android" interface, starts ACTION_PICK with
        // request code 1.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        // The phone query is filtered by the picked contact's _id, "7".
        assertArrayEquals(new String[]{"7"}, phones.selectionArgs);
        // The page gets name, phone, the has_phone_number value and email as JavaScript string
        // arguments, with the apostrophe in "Ann O'Neil" escaped as \'.
        assertEquals("javascript:AfSetContact('Ann O\\'Neil','+44 7700 900123','1','ann@ev.example');", shownUrl(activity));

        contacts.setCursor(contact, cursor(Arrays.asList("_id", "display_name", "has_phone_number"), "8", "Bo", "1"));
        contacts.setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cursor(Arrays.asList("data1"), "0123 456"));
        // An empty email cursor yields an empty string for the email argument, as the next
        // assertion shows.
        contacts.setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new RoboCursor());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("javascript:AfSetContact('Bo','0123 456','1','');", shownUrl(activity));
    }

    @Test
    public void fileChooserHandsThePickedUriOrNullToThePage() {
        MainActivity activity = start(true);
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // onShowFileChooser returning true means the page's callback will be answered later, from
        // the activity result.
        assertTrue(chrome.onShowFileChooser(webView(activity), answers::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        // The chooser intent wraps an ACTION_GET_CONTENT intent in EXTRA_INTENT and uses request
        // code 2.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/12");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The OK result's data Uri reaches the page as a one-element array.
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        chrome.onShowFileChooser(webView(activity), answers::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser still answers the callback, once, with null, so a later chooser is
        // not left waiting.
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    // The user went from the start page to the diary, then answers Yes to the exit question
    private static MainActivity afterVisits(MainActivity activity) {
        // Two history entries make canGoBack true before the test begins.
        shadowOf(webView(activity)).pushEntryToHistory(START_PAGE);
        shadowOf(webView(activity)).pushEntryToHistory(DIARY);
        return activity;
    }

    private static void answerYesToExit() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to close?", shadowOf(dialog).getMessage().toString());
        // Clicking Yes queues the close on the main looper, hence the idle that follows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pageClearsHistoryAndItsExitMessageClosesOnYes() {
        MainActivity activity = afterVisits(start(true));
        MainActivity.JSPage page = (MainActivity.JSPage) shadowOf(webView(activity)).getJavascriptInterface("Android");
        // ClearHistory is called as the page would call it; its effect is only visible after the
        // idle.
        page.ClearHistory();
        idle();
        assertFalse(webView(activity).canGoBack());

        page.ShowExitMessage();
        answerYesToExit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInTheWebViewElseAsksBeforeClosing() {
        MainActivity activity = afterVisits(start(true));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history behind the page, Back goes back in the WebView and the key is reported as
        // handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());

        // After one goBack nothing is behind the page, so Back asks to close instead and the
        // goBack count stays at 1.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        answerYesToExit();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appIndexingViewActionRunsFromStartToStop() {
        // AppIndexApi is static and shared across tests, so it is emptied first.
        AppIndex.AppIndexApi.started.clear();
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Reads the activity's private field by its name "client2"; renaming that field breaks
        // this lookup.
        GoogleApiClient client = ReflectionHelpers.getField(controller.get(), "client2");
        assertTrue(client.isConnected());
        // After setup the client is connected and exactly one indexing action has been started.
        assertEquals(1, AppIndex.AppIndexApi.started.size());

        controller.pause().stop();
        // Pausing and stopping disconnects the client and ends the action, leaving no started
        // titles.
        assertFalse(client.isConnected());
        assertTrue(AppIndex.AppIndexApi.started.isEmpty());
    }

    @Test
    public void newTokenIsStoredSubscribedToGlobalAndSentAsFbid() {
        // The FirebaseMessaging instance is a process-wide singleton, so topics from earlier tests
        // are cleared.
        FirebaseMessaging.getInstance().topics.clear();
        start(true);
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-1");
        // LocalBroadcastManager delivers through the main looper, so the idle lets receivers of
        // "registrationComplete" run.
        idle();
        assertEquals("fcm-token-1", app.getSharedPreferences("ah_firebase", 0).getString("regId", null));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("global"));
        // A fresh start reads the stored token and sends it as fbid instead of null.
        assertEquals(DIARY.replace("fbid=null", "fbid=fcm-token-1"), shownUrl(start(true)));
    }

    @Test
    public void resumeClearsNotificationsAndPushMessagesAreToastedAndShown() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A notification posted before the start lets the test see that resuming clears it.
        notifications.notify(1, new Notification.Builder(app, "push").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        MainActivity activity = start(true);
        assertEquals(0, shadowOf(notifications).size());

        Bundle data = new Bundle();
        data.putString("message", "Charging finished");
        // The Bundle's "message" entry becomes the payload's data, which the service forwards as a
        // "pushNotification" broadcast.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        idle();
        // The activity shows the message in a toast prefixed with "Push notification: " and also
        // writes it into txtMessage.
        assertEquals("Push notification: Charging finished", ShadowToast.getTextOfLatestToast());
        assertEquals("Charging finished", ((TextView) activity.findViewById(R.id.txtMessage)).getText().toString());
    }
}
