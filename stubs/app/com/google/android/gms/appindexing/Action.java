// Stand-in for Google Play services' app indexing Action, which no registry serves: a plain value.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    final String title;

    private Action(String title) {
        this.title = title;
    }

    /**
     * Keeps only the title. Play services' Action also keeps the type and both URIs.
     */
    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action(title);
    }
}
