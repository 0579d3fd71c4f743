/*
 * Sends an outcome event to Crashlytics Answers. The name "SignUp" goes out as the built-in
 * sign-up event with its method and success flag, and any other name goes out as a custom event
 * that carries method, error code, message and success as attributes.
 */
package com.elvavo.elvavo.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SignUpEvent;

public class AnswersUtil {

    public static void logEvent(String eventName, String method, boolean success, int errorCode, String errorMessage) {
        switch (eventName) {
            case "SignUp": {
                Answers.getInstance().logSignUp(new SignUpEvent().putMethod(method)
                        .putCustomAttribute("Error Code", errorCode)
                        .putCustomAttribute("Error Message", errorMessage == null ? "" : errorMessage)
                        .putSuccess(success));
            }
            break;
            default: {
                // Here success is sent as the text "true" or "false", while the sign-up event uses
                // putSuccess. A null error message becomes an empty string in both branches.
                Answers.getInstance().logCustom(new CustomEvent(eventName)
                        .putCustomAttribute("Method", method)
                        .putCustomAttribute("Error Code", errorCode)
                        .putCustomAttribute("Error Message", errorMessage == null ? "" : errorMessage)
                        .putCustomAttribute("Success", String.valueOf(success)));
            }
        }
    }
}
