/*
 * Paints a rounded-stroke X across its bounds, with the stroke width fixed from screen density at
 * construction. Alpha and color filter go to the single Paint, so changes show on the next draw.
 */
package com.cymevia.general.parentalLock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the close "X" of CloseButtonView: two diagonal strokes in the given color.
 */
public class XViewDrawable extends Drawable {

    /**
     * Anti-aliased, so the diagonal strokes don't show jagged edges.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XViewDrawable(Context context, int color) {
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // 3 dp wide, so the X keeps its weight on every density.
        mPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Inset by the stroke width, so the round caps stay inside the bounds.
        float inset = mPaint.getStrokeWidth();
        // Top-left to bottom-right. With bounds 0..48 at density 2, the stroke is 6, so the line
        // runs from 6,6 to 42,42 and its 3-pixel caps end at 3 and 45.
        canvas.drawLine(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset, mPaint);
        // The mirror diagonal, top-right to bottom-left, with the same inset.
        canvas.drawLine(bounds.right - inset, bounds.top + inset, bounds.left + inset, bounds.bottom - inset, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because only the strokes are painted and the rest of the bounds stays
        // see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
