/*
 * Lets the user finger-paint blur areas onto an editable copy of a mask bitmap. Touches extend one
 * Path. Each onDraw strokes the whole path onto the mask copy, clipped to clipRect when set, and
 * then shows the mask. Changing width or color restarts the path at the last pen point. The view
 * also reports every pen position to an optional listener, records whether a touch landed inside
 * clipRect, and sets dirty on the first move after setBitmap.
 */
package com.cmcm.ospicture.photoblur.manualadjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cmcm.ospicture.R;
import com.cmcm.ospicture.util.Analytics;

public class BlurAreaEditor extends View {
    private static final String CLASS_NAME = BlurAreaEditor.class.getSimpleName();

    public interface OnPenPositionListener {
        void onPenPositionChanged(int x, int y);
    }

    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    private Paint paint;
    private Path path;
    private int paintColor = getResources().getColor(R.color.colorDrawBlurArea);
    /**
     * Stroke width in pixels, applied by applyPaintStyle on every draw.
     */
    private int paintWidth = 50;
    private int lastX;
    private int lastY;
    /**
     * Latches true at the first touch inside clipRect. Only clearTouched resets it.
     */
    private boolean touchedInside;
    private OnPenPositionListener penListener;
    private Rect clipRect;
    /**
     * Public flag, reset to false by setBitmap and set true by the first ACTION_MOVE.
     */
    public boolean dirty = false;

    public BlurAreaEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public void setPaintWidth(int width) {
        paintWidth = width;
        resetPath();
    }

    /**
     * Drops all earlier segments from the path. Strokes already drawn onto the mask bitmap stay
     * there with their old width and color, and new strokes start from the last pen point.
     */
    public void resetPath() {
        path.rewind();
        path.moveTo(lastX, lastY);
    }

    public void setOnCirclePenPositionChange(OnPenPositionListener listener) {
        penListener = listener;
    }

    public BlurAreaEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurAreaEditor(Context context) {
        this(context, null);
    }

    private void initPaint() {
        paint = new Paint();
        path = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setBitmap(Bitmap bitmap) {
        if (maskBitmap != null) {
            maskBitmap.recycle();
        }
        // Paints on a mutable copy, so the caller's bitmap is left untouched. The previous copy is
        // recycled, which leaves any bitmap obtained earlier from getBitmap unusable.
        maskBitmap = bitmap.copy(bitmap.getConfig(), true);
        maskCanvas = new Canvas(maskBitmap);
        dirty = false;
    }

    public Bitmap getBitmap() {
        return maskBitmap;
    }

    private void applyPaintStyle() {
        paint.setColor(paintColor);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(paintWidth);
        paint.setStyle(Paint.Style.STROKE);

        // SRC replaces destination pixels with the paint color, alpha included, instead of
        // blending over them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    private void notifyPenPosition(int x, int y) {
        if (penListener != null) {
            penListener.onPenPositionChanged(x, y);
        }
    }

    /**
     * Requires setClipRect to have been called before touch events arrive, because clipRect is
     * read on every event.
     */
    private void checkTouchInside(int x, int y) {
        if (!touchedInside && clipRect.contains(x, y)) {
            touchedInside = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Runs for every action, including UP, before the action is examined.
        checkTouchInside(x, y);
        notifyPenPosition(x, y);
        // Actions other than DOWN and MOVE leave the path unchanged but still trigger a redraw.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastX = x;
                lastY = y;
                path.moveTo(lastX, lastY);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // A segment is added only when the pen moved more than 3px on either axis since
                // the end of the last segment, which is where the last position stays until then.
                int touchSlop = 3;
                // Example: with the last point at (100,100), a move to (102,104) gives dy=4>3, so
                // a segment is added and the last point becomes (102,104). A following move to
                // (104,106) gives 2 and 2, so it is skipped.
                int dx = Math.abs(x - lastX);
                int dy = Math.abs(y - lastY);
                if (dx > touchSlop || dy > touchSlop) {
                    path.lineTo(x, y);
                    lastX = x;
                    lastY = y;
                }
                // The analytics event is logged once per bitmap set, on the first move.
                if (!dirty) {
                    dirty = true;
                    Analytics.logPhotoEditClick(getContext(), "1");
                }
                break;
            }
        }

        invalidate();

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (maskBitmap == null) {
            return;
        }
        // The whole path is redrawn onto the persistent mask on every frame. With SRC and an
        // unchanged path, repeating the draw yields the same pixels.
        drawMaskPath();

        canvas.drawBitmap(maskBitmap, 0, 0, null);

    }

    private void drawMaskPath() {
        applyPaintStyle();
        // save/restore keeps the clip from carrying over into later draws on maskCanvas.
        maskCanvas.save();
        if (clipRect != null) {
            maskCanvas.clipRect(clipRect);
        }
        maskCanvas.drawPath(path, paint);
        maskCanvas.restore();
    }

    public boolean hasTouchedArea() {
        return touchedInside;
    }

    public void clearTouched() {
        touchedInside = false;
    }

    public void setDrawColor(int color) {
        paintColor = color;
        resetPath();
    }

    public void setClipRect(Rect rect) {
        // Stores a copy, so later changes to the caller's Rect have no effect.
        clipRect = new Rect(rect);
    }

}
