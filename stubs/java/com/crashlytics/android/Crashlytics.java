// Stand-in for the Crashlytics crash-reporting kit (not served by any registry): nothing is
// reported; a logged exception goes to the device log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    /**
     * Dropped, whereas Crashlytics attaches such keys to later crash reports.
     */
    public static void setString(String key, String value) {
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "exception (not reported)", throwable);
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserEmail(String email) {
    }
}
