/*
 * Stand-in for Answers (com.crashlytics.sdk.android:answers), which no registry here serves.
 * The sign-up event: method and success beside the custom attributes.
 */
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {

    public SignUpEvent putMethod(String method) {
        attributes.put("method", method);
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        attributes.put("success", success);
        return this;
    }
}
