/*
 * Shares the image file at a path through the Facebook ShareDialog and reports to an optional
 * listener. Calls within 1000 ms of the last accepted call return silently. When the dialog cannot
 * show, error 2 is reported; an empty path gives error 1. Otherwise success is reported as soon as
 * ShareDialog.show is called, not when the user finishes posting.
 */
package com.cmcm.ospicture.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

public class FacebookShareHelper extends ShareBase {
    private static long lastShareTime = 0;

    public static void shareToFacebook(String path, Activity context, ShareListener shareListener) {
        // Only accepted calls update the timestamp. Accepted at 5000 ms, a call at 5800 returns
        // and one at 6001 proceeds.
        if (System.currentTimeMillis() - lastShareTime > 1000) {
            lastShareTime = System.currentTimeMillis();
        } else {
            return;
        }
        if (!ShareDialog.canShow(SharePhotoContent.class)) {
            if (shareListener != null) {
                shareListener.onShareError("Facebook", 2);
            }
            return;
        }
        if (!TextUtils.isEmpty(path)) {
            Bitmap image = BitmapFactory.decodeFile(path);
            SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
            ShareDialog.show(context, content);
            if (shareListener != null) {
                shareListener.onShareSuccess();
            }
        } else {
            if (shareListener != null) {
                shareListener.onShareError("Facebook", 1);
            }
        }
    }
}
