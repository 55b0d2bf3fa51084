// Stand-in for Crashlytics Answers' ShareEvent: a share with its method and content, for Logcat.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareEvent {

    private final Map<String, String> attributes = new LinkedHashMap<>();

    public ShareEvent putMethod(String method) {
        attributes.put("method", method);
        return this;
    }

    public ShareEvent putContentName(String contentName) {
        attributes.put("contentName", contentName);
        return this;
    }

    public ShareEvent putContentType(String contentType) {
        attributes.put("contentType", contentType);
        return this;
    }

    @Override
    public String toString() {
        return "share " + attributes;
    }
}
