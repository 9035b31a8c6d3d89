package com.cmcm.ospicture.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class WindowUtils {

    /**
     * Hides the status bar over the activity's content.
     */
    public static void setFullScreen(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * The framework's status_bar_height, or 0 where the framework has none.
     */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
