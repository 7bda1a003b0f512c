// Stand-in for the support library's ContextCompat (support-v4 r7 has none): hands on to the framework's own call.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * This calls the API 23 method, while the support library's version also works below API 23.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
