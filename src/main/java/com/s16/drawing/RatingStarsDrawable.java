/*
 * Draws five copies of one star Path left to right, centred vertically in the bounds, each filled
 * with the hot colour or the fixed cold colour depending on setValue. The Path and pixel sizes are
 * computed once in the constructor from the display density, and setAlpha scales each star's own
 * alpha instead of replacing it.
 */
package com.s16.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * A row of five small stars; the first "value" stars are drawn in the hot colour, the rest in a
 * faint grey.
 */
public class RatingStarsDrawable extends Drawable {
    private static final int MAX_STARS = 5;
    private static final int STAR_SIZE_DP = 12;
    private static final int STAR_SPACING_DP = 2;
    private static final int DEFAULT_HOT_COLOR = 0xFFFFB300;
    private static final int COLD_COLOR = 0x61000000;

    private final Paint mPaint;
    private final Path mStarPath;
    private final int mStarSize;
    private final int mSpacing;

    private int mHotColor = DEFAULT_HOT_COLOR;
    /**
     * Kept apart from the paint because draw calls setColor for every star, which would overwrite
     * any alpha set on the paint.
     */
    private int mAlpha = 0xFF;
    private int mValue;

    public RatingStarsDrawable(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mStarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STAR_SIZE_DP, dm);
        mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STAR_SPACING_DP, dm);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        mStarPath = createStarPath(mStarSize);
    }

    /**
     * A five-pointed star inside a size x size square, first point up.
     */
    private static Path createStarPath(float size) {
        final float outer = size / 2f;
        // The inner radius at 0.4 of the outer sets how deep the notches between the points are.
        final float inner = outer * 0.4f;
        final Path path = new Path();
        for (int i = 0; i < 10; i++) {
            // Ten vertices at 36-degree steps starting from -90 degrees, alternating outer and
            // inner radius; for size 24, outer is 12, inner is 4.8 and the first point is (12, 0).
            final double angle = Math.PI * i / 5 - Math.PI / 2;
            final float radius = (i % 2 == 0) ? outer : inner;
            final float x = outer + (float) (radius * Math.cos(angle));
            final float y = outer + (float) (radius * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }

    /**
     * Number of hot stars, clamped to 0..5.
     */
    public void setValue(int value) {
        mValue = Math.max(0, Math.min(MAX_STARS, value));
        invalidateSelf();
    }

    public void setHotColor(int color) {
        mHotColor = color;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final int saveCount = canvas.save();
        // Shifts the origin so the row of stars is centred vertically; in bounds shorter than a
        // star it overflows equally above and below.
        canvas.translate(bounds.left, bounds.top + (bounds.height() - mStarSize) / 2f);
        for (int i = 0; i < MAX_STARS; i++) {
            final int color = i < mValue ? mHotColor : COLD_COLOR;
            mPaint.setColor(color);
            // Multiplies the colour's own alpha by mAlpha / 255; e.g. a hot colour with alpha 255
            // after setAlpha(128) is drawn with alpha 128.
            mPaint.setAlpha((color >>> 24) * mAlpha / 0xFF);
            canvas.drawPath(mStarPath, mPaint);
            canvas.translate(mStarSize + mSpacing, 0);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the space between and around the star points is left undrawn.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // e.g. at density 1.0 this is 5 * 12 + 4 * 2 = 68 pixels.
        return MAX_STARS * mStarSize + (MAX_STARS - 1) * mSpacing;
    }

    @Override
    public int getIntrinsicHeight() {
        return mStarSize;
    }
}
