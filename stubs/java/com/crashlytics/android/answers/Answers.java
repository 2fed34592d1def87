// Stand-in for the Answers event-logging kit (com.crashlytics.android.answers, not served by any
// registry): events are not sent anywhere.
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
    }

    public void logContentView(ContentViewEvent event) {
    }
}
