/*
 * Stand-in for Facebook's share dialog (com.facebook.share.widget.ShareDialog), a remote social
 * service that can't be reached here. It takes photo content only, and writes each share it is
 * shown (the photo count and each photo's size) to the Android log under the tag "ShareDialog".
 * Called members only.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {

    public static boolean canShow(Class<?> contentType) {
        return SharePhotoContent.class == contentType;
    }

    public static void show(Activity activity, SharePhotoContent content) {
        StringBuilder text = new StringBuilder("share ").append(content.getPhotos().size())
                .append(" photo(s)");
        for (SharePhoto photo : content.getPhotos()) {
            Bitmap bitmap = photo.getBitmap();
            text.append(' ').append(bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        Log.i("ShareDialog", text.toString());
    }
}
