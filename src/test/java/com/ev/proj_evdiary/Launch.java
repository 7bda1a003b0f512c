/*
 * Runs the app once under Robolectric as a phone would. It routes plain HTTP through a loopback
 * RegistrationServer, sets a device ID and network permissions, starts MainActivity, then grants
 * READ_PHONE_STATE and reports that grant. It prints the page shown before and after the grant and
 * the registrations the server recorded. At the end it clears the proxy properties and stops the
 * server.
 */
package com.ev.proj_evdiary;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.ev.proj_evdiary.activity.MainActivity;

import notifyservice.RegistrationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

// The start: does the phone's part on Robolectric and runs the app (mvn -q test -Dtest=Launch)
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static final String DEVICE_ID = "356938035643809";

    @Test
    public void start() throws Exception {
        RegistrationServer server = new RegistrationServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The http.proxyHost and http.proxyPort properties make HttpURLConnection send plain-HTTP
        // requests to the server's ephemeral port, whatever host the URL names.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
            shadowOf(app).grantPermissions(INTERNET, ACCESS_NETWORK_STATE);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView1));
            System.out.println("Shown at start: " + webView.getLastLoadedUrl());

            shadowOf(app).grantPermissions(READ_PHONE_STATE);
            // Request code 1 is the code MainActivityTest expects the activity to use when it asks
            // for phone state.
            activity.onRequestPermissionsResult(1, new String[]{READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
            System.out.println("Shown after Allow: " + webView.getLastLoadedUrl());

            // No executor override here, so registration runs off the main thread. This polls
            // every 50 ms for up to 200 rounds, about 10 seconds, before going on.
            for (int i = 0; i < 200 && server.registrations.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // Runs work posted to the main looper in the meantime, before the recorded
            // registrations are printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Registration server kept: " + server.registrations);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }
}
