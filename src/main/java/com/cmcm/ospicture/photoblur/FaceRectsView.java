/*
 * Draws a face-recognition icon stretched over each rectangle passed to setRects. Icons are
 * painted into an off-screen bitmap sized to the view's measured size, and that bitmap is drawn
 * onto the view. Every set after the first wipes the off-screen bitmap, so earlier icons
 * disappear. setRects must be called after measurement: the overlay is created once from
 * getMeasuredWidth/Height, and Bitmap.createBitmap throws for a zero size.
 */
package com.cmcm.ospicture.photoblur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.ospicture.R;

public class FaceRectsView extends View {
    private static final String CLASS_NAME = FaceRectsView.class.getSimpleName();

    /**
     * Rectangles in view coordinates. When the set is null or empty, onDraw draws nothing at all.
     */
    private Rect[] rects;

    private Drawable bigIcon;
    private Drawable smallIcon;
    private Canvas overlayCanvas;
    private Bitmap overlayBitmap;
    private Paint clearPaint;
    /**
     * Stays true once set. Only the very first set has no previous icons to wipe.
     */
    private boolean hadPreviousRects;

    public FaceRectsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FaceRectsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceRectsView(Context context) {
        this(context, null);
    }

    public void setRects(Rect[] rs) {
        prepareResources();
        // Records whether any earlier set existed, so onDraw wipes the old icons before drawing the
        // new ones.
        hadPreviousRects = hadPreviousRects || rects != null;
        rects = rs;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void prepareResources() {
        if (clearPaint == null) {
            clearPaint = new Paint();
            clearPaint.setColor(Color.TRANSPARENT);
            // Drawing with CLEAR erases the previous boxes instead of painting transparent over them
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        if (overlayBitmap == null) {
            // Created once and never resized, so later size changes keep the first measured
            // dimensions.
            overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);
        }

        // Both icon drawables are reloaded on every setRects call.
        bigIcon = getResources().getDrawable(R.mipmap.face_recognition_big);
        smallIcon = getResources().getDrawable(R.mipmap.face_recognition_small);
    }

    private Drawable pickIcon(Rect r) {
        Drawable drawable = null;
        // Chooses the big icon when the rectangle's longer side exceeds 1.22 times the big icon's
        // intrinsic width, truncated to int. With a 100 px icon the threshold is 122, so a 130×90
        // rect gets the big icon and a 122×122 rect the small one.
        if (Math.max(r.width(), r.height()) > (int) (bigIcon.getIntrinsicWidth() * 1.22)) {
            drawable = bigIcon;
        } else {
            drawable = smallIcon;
        }

        return drawable;
    }

    private Bitmap renderIcon(Rect r) {
        // Each icon is rendered into its own bitmap of exactly the rectangle's size. The drawable
        // bounds fill that bitmap.
        Bitmap mask = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        Drawable drawable = pickIcon(r);
        Canvas canvas = new Canvas(mask);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return mask;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rects == null || rects.length == 0) {
            return;
        }

        if (hadPreviousRects) {
            // CLEAR-mode paint erases the whole overlay to transparent before the new icons are
            // drawn.
            overlayCanvas.drawRect(0, 0, overlayCanvas.getWidth(), overlayCanvas.getHeight(), clearPaint);
        }
        for (int i = 0; i < rects.length; i++) {
            Bitmap mask = renderIcon(rects[i]);
            overlayCanvas.drawBitmap(mask, rects[i].left, rects[i].top, null);
            // Recycled right after it is copied into the overlay, since nothing else holds it.
            mask.recycle();
        }
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
    }
}
