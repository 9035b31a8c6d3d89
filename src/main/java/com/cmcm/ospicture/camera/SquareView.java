/*
 * Draws a yellow square outline, 2 dp thick and 70 dp wide, centered on the point given to
 * setCenter. show makes the view visible and posts hideRunnable, which makes it invisible again
 * after SHOW_TIME, one second.
 */
package com.cmcm.ospicture.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.ospicture.util.DisplayUtils;

/**
 * The tap-to-focus square. show() shows it at its center for a moment.
 */
public class SquareView extends View {

    private static final long SHOW_TIME = 1000L;

    private final Paint paint = new Paint();
    /**
     * Half the side, so the square runs 35 dp each way from the center.
     */
    private final int halfSide = DisplayUtils.dpToPx(35);
    private int centerX;
    private int centerY;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dpToPx(2));
        paint.setColor(Color.YELLOW);
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
        invalidate();
    }

    public void show() {
        setVisibility(View.VISIBLE);
        // Dropping the pending hide first means a second show within the second restarts the full
        // second instead of hiding early.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, SHOW_TIME);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(centerX - halfSide, centerY - halfSide, centerX + halfSide,
                centerY + halfSide, paint);
    }
}
