/*
 * Shares a saved JPEG straight to the Instagram app, reporting errors under the name Instagram.
 */
package com.cmcm.ospicture.share;

import android.app.Activity;

public class InstagramShare extends ShareBase {

    public static void shareToInstagram(String path, Activity context, ShareListener shareListener) {
        share("Instagram", "com.instagram.android", path, context, shareListener);
    }
}
