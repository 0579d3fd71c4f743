/*
 * Stand-in for Answers (com.crashlytics.sdk.android:answers), which no registry here serves.
 * An event with its custom attributes; the stand-in Answers writes it to the log.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent> {
    final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    public T putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return (T) this;
    }

    public T putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return (T) this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + attributes;
    }
}
