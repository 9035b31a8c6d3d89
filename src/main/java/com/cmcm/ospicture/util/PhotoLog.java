/*
 * Wraps Log with a tag prefix and a level gate; with the default level 0xffff both debug and error
 * output are off.
 */
package com.cmcm.ospicture.util;

import android.util.Log;

public class PhotoLog {
    /**
     * Setting 1 enables debug and error output, 2 enables only error output.
     */
    public static int level = 0xffff;

    public static void debug(String tag, String str) {
        if (level <= 1) {
            // A null message is logged as an empty string.
            if (str == null) {
                str = "";
            }
            Log.d("OSPhoto: " + tag, str);
        }
    }

    public static void debugFormat(String tag, String format, Object... obj) {
        if (level <= 1) {
            String str = String.format(format, obj);
            Log.d("OSPhoto: " + tag, str);
        }
    }

    public static void error(String tag, String str) {
        if (level <= 2) {
            if (str == null) {
                str = "";
            }
            Log.e("OSPhoto: " + tag, str);
        }
    }

    public static void errorFormat(String tag, String format, Object... obj) {
        if (level <= 2) {
            String str = String.format(format, obj);
            Log.e("OSPhoto: " + tag, str);
        }
    }

}
