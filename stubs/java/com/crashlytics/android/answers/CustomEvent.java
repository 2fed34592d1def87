// Stand-in for an Answers custom event (com.crashlytics.android.answers, not served by any
// registry): events are not sent anywhere, so nothing is kept.
package com.crashlytics.android.answers;

public class CustomEvent {
    public CustomEvent(String eventName) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
