/*
 * Performs a blocking HTTP request with name/value pairs in the URL query and returns the response
 * body as UTF-8 text, logging any failure and returning an empty string instead.
 */
package com.ev.proj_evdiary.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class JsonParsr {
    private static final String TAG = JsonParsr.class.getSimpleName();

    // Sends the request with the pairs URL-encoded in its query and returns the response body, or "" on failure
    public String makeHttpreq(String url, String method, List<NameValuePair> params) {
        try {
            StringBuilder query = new StringBuilder();
            for (NameValuePair pair : params) {
                String value = pair.getValue() == null ? "" : pair.getValue();
                // The first pair opens the query with "?" and later ones are joined with "&", so
                // the pairs (IM, "1") and (FB, null) give "?IM=1&FB=".
                query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
            conn.setRequestMethod(method);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the stream in 4096-byte chunks until read returns -1 at the end of the
                // stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                // Runs before the outer catch, so the connection is released on success and on
                // read errors alike.
                conn.disconnect();
            }
        } catch (Exception e) {
            // Bad URLs, connection errors and error statuses all end here, because getInputStream
            // throws for them.
            Log.e(TAG, "Request failed: " + url, e);
            return "";
        }
    }
}
