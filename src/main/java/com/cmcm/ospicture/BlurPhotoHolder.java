/*
 * Keeps one shared photo and the OpenCV matrices and bitmaps derived from it for a blur and mask
 * editor. loadBitmap converts the photo into sourceMat, allocates a result matrix of the same size
 * and type, and, if an editor is attached, asks it on the UI thread to set itself up. setupMasks
 * needs sourceMat and sourceBitmap, so it must follow loadBitmap; the mask methods need the mask
 * objects it creates. The generate methods copy matrix data into bitmaps for display, backup and
 * restore keep at most one snapshot of the result, and release frees everything.
 */
package com.cmcm.ospicture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import com.cmcm.ospicture.util.PhotoLog;
import com.cmcm.ospicture.util.ThreadUtils;
import com.cmcm.ospicture.photoblur.PhotoBlurAndContourEditorActivity;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public final class BlurPhotoHolder {

    // singleton
    private static BlurPhotoHolder instance;
    private static final String TAG = BlurPhotoHolder.class.getSimpleName();

    // bitmaps
    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    private Bitmap maskBitmap;
    private Bitmap backupBitmap;

    // mat objects
    private Mat sourceMat;
    private Mat blurResultMat;
    private Mat blurMaskMat;
    private Mat maskMat;
    private Mat viewMat;
    private Mat backupMat;

    // color
    private int maskColor;

    // region
    private Rect region;

    // obtain photo object
    public static BlurPhotoHolder getInstance() {
        if (instance == null) {
            instance = new BlurPhotoHolder();
        }
        return instance;
    }

    private BlurPhotoHolder() {
    }

    /**
     * When set, each loadBitmap posts this activity's setupEditor to the UI thread; left null,
     * loading notifies no one.
     */
    public PhotoBlurAndContourEditorActivity editorActivity;

    public void loadBitmap(Bitmap bmp) {
        // release also recycles the previous sourceBitmap, so a bitmap passed to an earlier call
        // can no longer be drawn after this one.
        release(); // 自动释放已经被占用的资源
        sourceBitmap = bmp;
        sourceMat = new Mat();
        Utils.bitmapToMat(sourceBitmap, sourceMat);
        // Same rows, columns and type as the source, but its pixels are not filled here.
        blurResultMat = new Mat(sourceMat.rows(), sourceMat.cols(), sourceMat.type());
        if (null != editorActivity) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editorActivity.setupEditor();
                }
            });
        }
    }

    // 返回原图 Bitmap
    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    // 把 blurResultMat 中的数据刷新到 resultBitmap 中去
    public void generateResultBitmap() {
        if (blurResultMat == null) {
            PhotoLog.error(TAG, "blurResultMat is null when generateResultBitmap");
            return;
        }
        // Built once at the source's size and config, then reused by later calls.
        if (resultBitmap == null) {
            resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
        }
        Utils.matToBitmap(blurResultMat, resultBitmap);
    }

    // 用 blurMaskMat 把遮罩颜色画到 viewMat 中，再刷新到 maskBitmap 中去
    public void generateMaskBitmap() {
        if (blurMaskMat == null) {
            PhotoLog.error(TAG, "blurMaskMat is null when generateMaskBitmap");
            return;
        }
        if (maskBitmap == null) {
            PhotoLog.error(TAG, "maskBitmap is null when generateMaskBitmap");
            return;
        }
        // submat shares memory with viewMat, so writing into it writes into viewMat; for example a
        // region with left 10, top 20, right 110, bottom 70 gives a 50 by 100 view, the same size
        // as blurMaskMat.
        Mat region = viewMat.submat(this.region.top, this.region.bottom, this.region.left, this.region.right);
        // Only pixels where blurMaskMat is nonzero take the mask color; the rest of viewMat keeps
        // what it already held.
        maskMat.copyTo(region, blurMaskMat);
        Utils.matToBitmap(viewMat, maskBitmap);
    }

    /**
     * Works in the opposite direction: whatever was drawn on maskBitmap is read into viewMat and
     * its region is copied out as the new blurMaskMat, so setupMasks must have run first.
     */
    public void generateMaskMatFromBitmap() {
        Utils.bitmapToMat(maskBitmap, viewMat);
        Mat region = viewMat.submat(this.region.top, this.region.bottom, this.region.left, this.region.right);
        region.copyTo(blurMaskMat);
    }

    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    public Bitmap getMaskBitmap() {
        return maskBitmap;
    }

    public void setMaskBitmap(Bitmap m) {
        if (null != maskBitmap) {
            maskBitmap.recycle();
        }

        // The holder keeps its own mutable copy, so the caller still owns m and the previous mask
        // is recycled first.
        maskBitmap = m.copy(m.getConfig(), true);
    }

    // 设置显示的颜色
    public void setMaskColor(int color) {
        maskColor = color;
    }

    /**
     * Builds a solid w by h matrix by painting the color onto a temporary ARGB_8888 bitmap, which
     * is recycled once converted.
     */
    private Mat createColorMat(int w, int h, int color) {
        Bitmap colorBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(colorBitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(new Rect(0, 0, w, h), paint);
        Mat m = new Mat();
        Utils.bitmapToMat(colorBitmap, m);
        colorBitmap.recycle();
        return m;
    }

    public void setupMasks(ImageView containerImageView, Rect region) {
        this.region = region;
        // The mask and color matrices are region-sized, while viewMat and maskBitmap match the
        // container view, so the region must lie inside the view for the later submat calls.
        blurMaskMat = new Mat(region.height(), region.width(), sourceMat.type());
        maskMat = createColorMat(region.width(), region.height(), maskColor);
        // Starting from zeros, any part of the view that is never painted stays all zero.
        viewMat = Mat.zeros(containerImageView.getHeight(), containerImageView.getWidth(), sourceMat.type());
        maskBitmap = Bitmap.createBitmap(containerImageView.getWidth(), containerImageView.getHeight(), sourceBitmap.getConfig());
    }

    public void release() {
        recycleBitmap(sourceBitmap);
        recycleBitmap(resultBitmap);
        recycleBitmap(maskBitmap);
        recycleBitmap(backupBitmap);

        releaseMat(sourceMat);
        releaseMat(blurResultMat);
        releaseMat(blurMaskMat);
        releaseMat(maskMat);
        releaseMat(viewMat);
        releaseMat(backupMat);

        // Nulling after freeing means a repeated release skips the freed objects, and the null
        // checks in the generate methods log and return.
        sourceBitmap = resultBitmap = maskBitmap = null;
        region = null;
        backupBitmap = null;
        sourceMat = blurResultMat = blurMaskMat = maskMat = viewMat = backupMat = null;
    }

    private static void recycleBitmap(Bitmap bitmap) {
        if (null != bitmap) {
            bitmap.recycle();
        }
    }

    private static void releaseMat(Mat mat) {
        if (null != mat) {
            mat.release();
        }
    }

    public Mat getSourceMat() {
        return sourceMat;
    }

    public Mat getBlurResultMat() {
        return blurResultMat;
    }

    public Mat getBlurMaskMat() {
        return blurMaskMat;
    }

    /**
     * Any earlier snapshot is freed first, so at most one is held, and both copies are independent
     * of the live result.
     */
    public void backup() {
        if (null == blurResultMat || null == resultBitmap) {
            return;
        }

        discardBackup();
        backupMat = blurResultMat.clone();
        backupBitmap = resultBitmap.copy(resultBitmap.getConfig(), true);
    }

    public void restore() {
        if (null == backupBitmap || null == backupMat) {
            return;
        }

        // The live result is freed and replaced by the snapshot, and the backup fields are then
        // cleared so discardBackup cannot free the objects now in use.
        releaseMat(blurResultMat);
        recycleBitmap(resultBitmap);
        blurResultMat = backupMat;
        resultBitmap = backupBitmap;
        backupMat = null;
        backupBitmap = null;
    }

    public void discardBackup() {
        releaseMat(backupMat);
        recycleBitmap(backupBitmap);
        backupMat = null;
        backupBitmap = null;
    }
}
