/*
 * Fills its bounds with one Paint colour and reports a fixed, density-scaled square size; setAlpha
 * and setColorFilter act on that Paint and redraw.
 */
package com.s16.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * A box filled with one colour, 24dp square by default.
 */
public class ColorBoxDrawable extends Drawable {
    private static final int BOX_SIZE_DP = 24;

    private final Paint mPaint;
    private final int mSize;

    /**
     * The colour is used as given, alpha included; setAlpha replaces its alpha.
     */
    public ColorBoxDrawable(Context context, int color) {
        // e.g. at a density of 2.0 the box is 48 pixels wide and high.
        mSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BOX_SIZE_DP,
                context.getResources().getDisplayMetrics());
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Paint.setAlpha replaces only the alpha byte of the colour given to the constructor.
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        int alpha = mPaint.getAlpha();
        // Opacity follows the paint's current alpha: 255 is opaque, 0 transparent, anything
        // between translucent.
        return alpha == 0xFF ? PixelFormat.OPAQUE : (alpha == 0 ? PixelFormat.TRANSPARENT : PixelFormat.TRANSLUCENT);
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }
}
