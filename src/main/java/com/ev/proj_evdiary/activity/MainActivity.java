/*
 * Runs the app as a WebView shell. It first shows a bundled local page and asks for phone-state
 * and internet permissions. Once the gate flag holds, it builds a remote URL from the device ID
 * and the stored Firebase registration ID and loads it. When offline, or whenever a page fails to
 * load, it falls back to a bundled no-connection page. A JavaScript bridge lets page scripts open
 * the contact picker, clear history or prompt to exit, and picker and file-chooser results return
 * through onActivityResult under request codes 1 and 2. On first run a background task registers
 * the device remotely and records success in default shared preferences.
 */
package com.ev.proj_evdiary.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.ev.proj_evdiary.R;
import com.ev.proj_evdiary.util.ConnectionDetector;
import com.ev.proj_evdiary.util.JsonParsr;
import com.ev.proj_evdiary.util.NotificationUtils;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Sent as an empty message to handler whenever a URL is left for the WebView to load.
     */
    private static final int CLICK_ON_URL = 2;
    private static final int CLICK_ON_WEBVIEW = 1;
    /**
     * Permission codes arrive in onRequestPermissionsResult, a separate callback from
     * onActivityResult's codes, so sharing the value 2 with the file chooser does not collide.
     */
    private static final int MY_PERMISSIONS_REQUEST_INTERNET = 2;
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Used by onStart and onStop to begin and end the app-indexing view action.
     */
    private GoogleApiClient client2;
    /**
     * Full remote URL built by MainFunction.
     */
    String link;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    SharedPreferences prefs;
    private TextView txtMessage;
    private TextView txtRegId;
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending file-chooser callback, held from onShowFileChooser until onActivityResult answers
     * and clears it.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private WebChromeClient wcc;
    private WebView webView;
    /**
     * Device ID, empty until MainFunction reads it; sent in the remote URL and in the registration
     * task.
     */
    String ls_imei = "";
    /**
     * Gate for MainFunction's main path and onStart: set in onCreate, cleared when a permission is
     * missing, set again in onRequestPermissionsResult on a grant.
     */
    boolean lb_all_success = false;
    private WebViewClient client = null;
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lyt_webcontent);
        this.lb_all_success = true;
        this.webView = findViewById(R.id.webView1);
        this.txtMessage = findViewById(R.id.txtMessage);
        Log.v("Start:", "Start");
        // This page stays on screen while the gate flag is false; MainFunction replaces it once
        // the flag holds.
        this.webView.loadUrl("file:///android_asset/index.html");
        // The flag is cleared even when no request is issued because a rationale is due; in that
        // case onRequestPermissionsResult is not called for this permission.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            Log.v("TEST0001", "before1");
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
                Log.v("TEST0001", " before");
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
            Log.v("TEST0001", "before2");
            this.lb_all_success = false;
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            Log.v("TEST0001", "internet not granted");
            // On the rationale branch no request is made and the flag is left as it was.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.INTERNET")) {
                Log.v("TEST0001", "internet permission on");
            } else {
                Log.v("TEST0001", "internet open req permission before");
                this.lb_all_success = false;
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.INTERNET"}, MY_PERMISSIONS_REQUEST_INTERNET);
                Log.v("TEST0001", "internet open req permission  after");
            }
        }
        // On "registrationComplete" it subscribes to the "global" topic and logs the stored ID; on
        // "pushNotification" it shows the message as a toast and in txtMessage.
        this.mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    MainActivity.this.displayFirebaseRegId();
                } else if (intent.getAction().equals("pushNotification")) {
                    String message = intent.getStringExtra("message");
                    Toast.makeText(MainActivity.this.getApplicationContext(), "Push notification: " + message, Toast.LENGTH_LONG).show();
                    MainActivity.this.txtMessage.setText(message);
                }
            }
        };
        // JavaScript must be on for page scripts to reach the bridge added below.
        this.webView.getSettings().setJavaScriptEnabled(true);
        // The custom client assigned further down replaces this one.
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.getSettings().setDomStorageEnabled(true);
        // Exposes JSPage's annotated methods to page scripts as the global object Android.
        this.webView.addJavascriptInterface(new JSPage(this, this.webView), "Android");
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Sends tel: URLs to the dialer and link: URLs to an external viewer, and leaves all
        // others in the WebView. The request-based overload is called on API 24 and later, the
        // string overload on older releases.
        this.client = new WebViewClient() {
            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true tells the WebView the app handled the URL, so the WebView does
                // not load it; only the final branch returns false.
                boolean lb_return = true;
                String url = request.getUrl().toString();
                Log.e("NO1", url);
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                    MainActivity.this.startActivity(intent);
                } else if (url.startsWith("link:")) {
                    // "link:" URLs are opened outside the WebView
                    String ls_link = url.substring(5);
                    Log.v("LINK", ls_link);
                    Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(ls_link));
                    MainActivity.this.startActivity(intent2);
                } else {
                    MainActivity.this.handler.sendEmptyMessage(CLICK_ON_URL);
                    lb_return = false;
                }
                return lb_return;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean lb_return = true;
                // ACTION_DIAL opens the dialer with the number filled in but places no call.
                if (url.startsWith("tel:")) {
                    Log.e("NO2", url);
                    Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                    MainActivity.this.startActivity(intent);
                } else if (url.startsWith("link:")) {
                    // Drops the five-character prefix, so "link:geo:0,0" becomes "geo:0,0".
                    String ls_link = url.substring(5);
                    Log.v("LINK", ls_link);
                    Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(ls_link));
                    MainActivity.this.startActivity(intent2);
                } else {
                    MainActivity.this.handler.sendEmptyMessage(CLICK_ON_URL);
                    lb_return = false;
                }
                return lb_return;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error swaps the whole page for the bundled no-connection page.
                MainActivity.this.webView.loadUrl("file:///android_asset/index_nc.html");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                MainActivity.this.webView.loadUrl("file:///android_asset/index_nc.html");
            }
        };
        this.webView.setWebViewClient(this.client);
        this.wcc = new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                MainActivity.this.openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                MainActivity.this.openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                MainActivity.this.uploadMessageAboveL = filePathCallback;
                MainActivity.this.openImageChooserActivity();
                return true;
            }
        };
        this.webView.setWebChromeClient(this.wcc);
        // Passing the saved state lets MainFunction skip reloading the remote URL when the
        // activity is recreated.
        MainFunction(savedInstanceState);
    }

    /**
     * When the gate flag is false, it only reloads the bundled index page.
     */
    private void MainFunction(Bundle savedInstanceState) {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        boolean isInternetPresent = cd.isConnectingToInternet();
        if (this.lb_all_success) {
            // A null device ID becomes an empty string.
            this.ls_imei = Objects.toString(tel.getDeviceId(), "");
            Log.v("chec2:", "check2");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // The flag is set only after the server answers success 1, so registration runs again
            // on every launch until then.
            boolean previouslyStarted = prefs.getBoolean(getString(R.string.pref_previously_started), false);
            if (!previouslyStarted) {
                MyTaskFirstReg tsk = new MyTaskFirstReg();
                tsk.execute();
            }
            if (isInternetPresent) {
                Log.v("state", "true");
                Log.v("number", this.ls_imei);
                // With WebLink "W", ID "123" and registration ID "abc" this yields
                // "W?mid=123&fbid=abc&pid=7"; a null registration ID appears as the text "null".
                this.link = getString(R.string.WebLink) + "?mid=" + this.ls_imei + "&fbid=" + displayFirebaseRegId() + "&pid=7";
                Log.e("LINK", this.link);
                // onRequestPermissionsResult passes null, so a grant after launch still loads the
                // remote URL.
                if (savedInstanceState == null) {
                    this.webView.loadUrl(this.link);
                }
            } else {
                this.webView.loadUrl("file:///android_asset/index_nc.html");
                Log.v("state", "false");
            }
            this.client2 = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
            return;
        }
        this.webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Returns null when no "regId" has been stored under the "ah_firebase" preferences.
     */
    private String displayFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        Log.e(TAG, "Firebase reg id: " + regId);
        return regId;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both actions go to one receiver, so the single unregister in onPause removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on MainFunction having built client2 while the flag held.
        if (this.lb_all_success) {
            ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
            boolean isInternetPresent = cd.isConnectingToInternet();
            if (isInternetPresent) {
                this.client2.connect();
                Action viewAction = Action.newAction("http://schema.org/ViewAction", "Main Page", Uri.parse("http://host/path"), Uri.parse("android-app://com.ev.proj_evdiary/http/host/path"));
                AppIndex.AppIndexApi.start(this.client2, viewAction);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // client2 is only built once the phone-state permission was granted
        if (this.client2 == null) {
            return;
        }
        // Start and end must describe the same action.
        Action viewAction = Action.newAction("http://schema.org/ViewAction", "Main Page", Uri.parse("http://host/path"), Uri.parse("android-app://com.ev.proj_evdiary/http/host/path"));
        AppIndex.AppIndexApi.end(this.client2, viewAction);
        this.client2.disconnect();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and asks to exit only when there is none; returning
        // true consumes the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (this.webView.canGoBack()) {
                        this.webView.goBack();
                    } else {
                        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Exit!").setMessage("Are you sure you want to close?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.finish();
                            }
                        }).setNegativeButton("No", null).show();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Page scripts call these as Android.openContact() and so on; bridge methods run on a WebView
     * background thread, not the UI thread.
     */
    public class JSPage {
        Context mContext;
        WebView webView1;

        public JSPage(Context c, WebView w) {
            this.mContext = c;
            this.webView1 = w;
        }

        @JavascriptInterface
        public void openContact() {
            // Request code 1 selects the contact branch of onActivityResult.
            Intent intent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
            MainActivity.this.startActivityForResult(intent, 1);
        }

        @JavascriptInterface
        public void ClearHistory() {
            MainActivity.this.WClearHistory();
        }

        @JavascriptInterface
        public void ShowExitMessage() {
            MainActivity.this.WShowExitMessage();
        }
    }

    public void WClearHistory() {
        // clearHistory must run on the WebView's thread, so the call is posted to it instead of
        // run on the bridge thread.
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.webView.clearHistory();
            }
        });
    }

    public void WShowExitMessage() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Exit!").setMessage("Are you sure you want to close?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        }).setNegativeButton("No", null).show();
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // For example O'Brien becomes O\'Brien; a null value becomes the text "null" through
        // String.valueOf.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * For code 1 it reads the picked contact's name, looks up its ID, then the first phone and
     * first email for that ID, and passes all four to the page's AfSetContact. For code 2 it
     * answers the file chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String name = "";
            String mobno = "";
            Uri contactData1 = data.getData();
            Cursor c = managedQuery(contactData1, null, null, null, null);
            if (c.moveToFirst()) {
                name = c.getString(c.getColumnIndex("display_name"));
                // This column is the has-phone-number flag, such as "1", not a number.
                mobno = c.getString(c.getColumnIndex("has_phone_number"));
            }
            Uri contactData = data.getData();
            Cursor contactCursor = getContentResolver().query(contactData, new String[]{"_id"}, null, null, null);
            String id = "";
            if (contactCursor.moveToFirst()) {
                id = contactCursor.getString(contactCursor.getColumnIndex("_id"));
            }
            contactCursor.close();
            String phoneNumber = "";
            String email = "";
            // "data1" is the column behind Phone.NUMBER and Email.ADDRESS; only the first row is
            // used.
            Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id= ? ", new String[]{id}, null);
            if (phoneCursor.moveToFirst()) {
                phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex("data1"));
            }
            phoneCursor.close();
            Cursor emailCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id= ? ", new String[]{id}, null);
            if (emailCursor.moveToFirst()) {
                email = emailCursor.getString(emailCursor.getColumnIndex("data1"));
            }
            emailCursor.close();
            Log.v("Email", email);
            this.webView.loadUrl("javascript:AfSetContact('" + escapeJs(name) + "','" + escapeJs(phoneNumber) + "','" + escapeJs(mobno) + "','" + escapeJs(email) + "');");
        }
        if (requestCode == 2) {
            Log.v("UPLOAD:", "i am in Upload");
            // A cancelled or empty pick gives null, which reaches the WebView as a null array.
            Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
            if (this.uploadMessageAboveL != null) {
                Log.v("UPLOAD:", "IF ");
                Log.v("UPLOAD:RESULT", "" + result);
                this.uploadMessageAboveL.onReceiveValue(result == null ? null : new Uri[]{result});
                // Clearing the callback keeps a later result from reaching a callback that was
                // already answered.
                this.uploadMessageAboveL = null;
                return;
            }
            Log.v("UPLOAD:", "ELSE");
        }
    }

    /**
     * Offers any openable file of any type; request code 2 matches the upload branch of
     * onActivityResult.
     */
    private void openImageChooserActivity() {
        Log.v("TEST", "I am in Image");
        Intent i = new Intent("android.intent.action.GET_CONTENT");
        i.addCategory("android.intent.category.OPENABLE");
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), 2);
    }

    /**
     * A phone-state grant sets the flag and reruns MainFunction, which loads the remote URL. An
     * internet grant only sets the flag, and a denial leaves it as it was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.lb_all_success = true;
                    MainFunction(null);
                    return;
                }
                return;
            case MY_PERMISSIONS_REQUEST_INTERNET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("TEST0001", "internet Permission Granted");
                    this.lb_all_success = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * In the background it sends a GET with the device ID, a fixed code, the registration ID and
     * the package name through JsonParsr, then parses the reply on the UI thread.
     */
    class MyTaskFirstReg extends AsyncTask<String, Void, String> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String data = "";
            List<NameValuePair> param = new ArrayList<>();
            String ls_reg = MainActivity.this.displayFirebaseRegId();
            param.add(new BasicNameValuePair("IM", MainActivity.this.ls_imei));
            param.add(new BasicNameValuePair("PC", "10002"));
            param.add(new BasicNameValuePair("FB", ls_reg));
            param.add(new BasicNameValuePair("PN", "com.ev.proj_evdiary"));
            JsonParsr jp = new JsonParsr();
            String url2 = "http://notify-service.example/WNoti/App_reg/register";
            data = jp.makeHttpreq(url2, "GET", param);
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.v("im in", "post");
            try {
                // When the reply is not valid JSON, the exception is logged and the preference
                // stays unset, so registration runs again on the next launch.
                JSONObject json2 = new JSONObject(result);
                int success = json2.getInt("success");
                Log.v("JSON Return", "" + success);
                switch (success) {
                    case 1:
                        SharedPreferences.Editor edit = MainActivity.this.prefs.edit();
                        edit.putBoolean(MainActivity.this.getString(R.string.pref_previously_started), true);
                        // commit writes to disk synchronously on the UI thread before returning.
                        edit.commit();
                        return;
                    default:
                        return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
