package com.cmcm.ospicture.util;

import android.content.Context;
import android.media.MediaScannerConnection;

public class MediaInserter {

    /**
     * Asks the media scanner to add the existing file to the media store, so galleries pick it up.
     * The media store takes no file path of an app's own (its _data column), so the scanner adds
     * the row, under the file's name.
     */
    public static void insertImage(Context context, String title, String path, String filename) {
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/jpeg"}, null);
    }
}
