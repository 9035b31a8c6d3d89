/*
 * Stand-in for Facebook's analytics logger (com.facebook.appevents.AppEventsLogger), a remote
 * service that can't be reached here. Each event goes to the Android log under the tag
 * "AppEventsLogger", with its parameters, so a run can read what was sent. Called members only.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder text = new StringBuilder(eventName);
        for (String key : parameters.keySet()) {
            text.append(' ').append(key).append('=').append(parameters.get(key));
        }
        Log.i("AppEventsLogger", text.toString());
    }
}
