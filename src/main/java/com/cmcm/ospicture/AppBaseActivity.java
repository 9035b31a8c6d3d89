package com.cmcm.ospicture;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AppBaseActivity extends AppCompatActivity {

    /**
     * Set in every subclass's onCreate and cleared when that activity is destroyed, so getCurrent()
     * may return null.
     */
    private static AppBaseActivity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    public static AppBaseActivity getCurrent() {
        return currentActivity;
    }
}
