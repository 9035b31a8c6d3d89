package com.cmcm.ospicture.share;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

/**
 * Sends a saved JPEG to other apps. Error 1 means the path is empty; error 2 means the target app
 * is not installed.
 */
public class ShareBase {

    public interface ShareListener {
        void onShareSuccess();

        void onShareError(String name, int errorCode);
    }

    /**
     * The system chooser lists every app that takes a JPEG.
     */
    public static void shareToMore(String path, Activity context, ShareListener shareListener) {
        share("More", null, path, context, shareListener);
    }

    /**
     * A null packageName goes through the chooser; any other goes straight to that app.
     */
    static void share(String name, String packageName, String path, Activity context,
                      ShareListener shareListener) {
        if (TextUtils.isEmpty(path)) {
            if (shareListener != null) {
                shareListener.onShareError(name, 1);
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (packageName == null) {
            intent = Intent.createChooser(intent, null);
        } else {
            intent.setPackage(packageName);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                if (shareListener != null) {
                    shareListener.onShareError(name, 2);
                }
                return;
            }
        }
        context.startActivity(intent);
        if (shareListener != null) {
            shareListener.onShareSuccess();
        }
    }
}
