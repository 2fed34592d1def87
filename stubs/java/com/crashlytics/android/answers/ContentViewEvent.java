// Stand-in for an Answers content-view event (com.crashlytics.android.answers, not served by any
// registry): events are not sent anywhere, so nothing is kept.
package com.crashlytics.android.answers;

public class ContentViewEvent {
    public ContentViewEvent putContentType(String contentType) {
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        return this;
    }

    public ContentViewEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
