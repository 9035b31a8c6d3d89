/*
 * Shares a saved JPEG straight to the Twitter app, reporting errors under the name Twitter.
 */
package com.cmcm.ospicture.share;

import android.app.Activity;

public class TwitterShare extends ShareBase {

    public static void shareToTwitter(String path, Activity context, ShareListener shareListener) {
        share("Twitter", "com.twitter.android", path, context, shareListener);
    }
}
