// Stand-in for Google Play services' app indexing, which no registry serves: AppIndexApi keeps the titles of
// the actions started on a connected client until they are ended.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class AppIndex {
    public static final Object API = new Object();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static class AppIndexApi {
        public final List<String> started = new ArrayList<>();

        public void start(GoogleApiClient client, Action action) {
            if (client.isConnected()) {
                started.add(action.title);
            }
        }

        public void end(GoogleApiClient client, Action action) {
            started.remove(action.title);
        }
    }
}
