/*
 * Writes a Bitmap as a JPEG into a "Phocus" folder under the shared Pictures directory, then has
 * MediaInserter ask the media scanner to pick it up. savePhoto first asks createOutputFile for a
 * timestamped path, compresses into it, then scans it, returning the path or null when a step
 * fails.
 */
package com.cmcm.ospicture.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.cmcm.ospicture.util.MediaInserter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoSaver {

    /**
     * Returns null when no file could be made or writing throws, so callers must treat null as
     * failure.
     */
    public static String savePhoto(Context context, Bitmap bitmap) {
        String path = null;
        File file = createOutputFile(MEDIA_TYPE_IMAGE);
        if (file == null) {
            Log.d(TAG, "Error creating media file, check storage permissions: ");
            return path;
        } else {
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // Quality 90 of 100; the stream is flushed and closed before the scan below, so
                // the scanner sees the complete file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage());
                return path;
            } catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
                return path;
            }

            MediaInserter.insertImage(context, "osPhoto", file.getAbsolutePath(), file.getName());
            path = file.getPath();
        }
        return path;
    }

    /**
     * Returns null if the folder cannot be made or type is neither MEDIA_TYPE_IMAGE nor
     * MEDIA_TYPE_VIDEO; only the path is built here, not the file itself.
     */
    public static File createOutputFile(int type){
        File mediaFile = null;
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Phocus");
        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return mediaFile;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Names resolve only to the second, so two calls in the same second get the same name and
        // savePhoto's FileOutputStream overwrites the earlier image.
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        }

        return mediaFile;
    }

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final String TAG = PhotoSaver.class.getSimpleName();
}
