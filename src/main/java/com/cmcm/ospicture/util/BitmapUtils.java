/*
 * Decodes images downsampled toward screen size or a caller's size so large photos are not loaded
 * at full resolution. Each method reads bounds only in a first pass, picks an inSampleSize from
 * the image's shorter side, then decodes again with the same options.
 */
package com.cmcm.ospicture.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cmcm.ospicture.AppBaseActivity;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    public static Bitmap decodeUri(Uri uri) {
        InputStream in = null;

        BitmapFactory.Options ops = new BitmapFactory.Options();
        try {
            in = AppBaseActivity.getCurrent().getContentResolver().openInputStream(uri);
            // Bounds-only pass: decodeStream fills outWidth and outHeight but returns no bitmap,
            // and it consumes the stream, which is why the stream is reopened below.
            ops.inJustDecodeBounds = true;
            //优化 使得图像根据全屏进行了抖动（dithered）优化
            ops.inDither = true;
            ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeStream(in, null, ops);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int openwidth = ops.outWidth;
        int openheight = ops.outHeight;

        int width = DisplayUtils.getScreenWidth();
        int height = DisplayUtils.getScreenHeight();
        // Integer division by the screen size; if DisplayUtils reports 0 because no metrics exist,
        // this throws ArithmeticException.
        int widthScaleFactor = (openwidth) / width;
        int heightScaleFactor = (openheight) / height;

        int minScaleFactor = 1;
        // The ratio comes from the shorter side: a 4000x3000 photo on a 1080x1920 screen gives
        // round(3000 / 1920 = 1.56) = 2, halving each side.
        if (openheight > height || openwidth > width) {
            //判断那个最短，按较短的计算
            if (openwidth > openheight) {
                minScaleFactor = Math.round((float) openheight / (float) height);
            } else {
                minScaleFactor = Math.round((float) openwidth / (float) width);
            }
        }
        ops.inJustDecodeBounds = false;
        // A very thin image can round to 0; BitmapFactory treats any sample size below 1 as 1.
        ops.inSampleSize = minScaleFactor;

        Bitmap bitmap = null;
        try {
            in = AppBaseActivity.getCurrent().getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, ops);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null when opening or decoding fails; IOExceptions are only printed.
        return bitmap;
    }

    public static Bitmap decodeFile(String path, int width, int height) {
        //压缩图片
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inJustDecodeBounds = true;
        //优化 使得图像根据全屏进行了抖动（dithered）优化
        ops.inDither = true;
        ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // 获取bitmap大小，并没有调用到 decode
        BitmapFactory.decodeFile(path, ops);

        int openwidth = ops.outWidth;
        int openheight = ops.outHeight;

        int scaleFactor = 1;
        Bitmap bitmap = null;
        // A zero dimension from the bounds pass skips the full decode and returns null.
        if (openwidth != 0 && openheight != 0) {
            int widthScaleFactor = openwidth / width;
            int heightScaleFactor = openheight / height;

            if (openheight > height || openwidth > width) {
                //判断那个最短，按较短的计算
                if (openwidth > openheight) {
                    scaleFactor = Math.round((float) openheight / (float) height);
                } else {
                    scaleFactor = Math.round((float) openwidth / (float) width);
                }
            }
            ops.inJustDecodeBounds = false;
            ops.inSampleSize = scaleFactor;
            bitmap = BitmapFactory.decodeFile(path, ops);
        }
        return bitmap;
    }
}
