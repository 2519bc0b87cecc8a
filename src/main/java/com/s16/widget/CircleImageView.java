/*
 * An image view that paints its drawable as a circle filling the smaller side of the padded area,
 * centre-cropped. When the drawable reference changes, onDraw turns the drawable into a bitmap and
 * a BitmapShader. Each draw then scales and centres that shader with a matrix and fills a circle
 * with it. The base image drawing is never called, so only the circle appears.
 */
package com.s16.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image view that draws its image centre-cropped into a circle. The drawable is drawn once
 * into a bitmap when it changes, so animated drawables show their first frame (load with
 * dontAnimate()).
 */
public class CircleImageView extends AppCompatImageView {
    /**
     * Anti-aliasing smooths the circle's edge; bitmap filtering smooths the scaled image.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix mShaderMatrix = new Matrix();

    /**
     * The drawable the current shader was built from. It is compared by reference to detect a new
     * image.
     */
    private Drawable mShaderDrawable;
    private BitmapShader mShader;
    /**
     * Size of the shader's bitmap, used to work out the crop scale on every draw.
     */
    private int mBitmapWidth, mBitmapHeight;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Drawable drawable = getDrawable();
        // The comparison is by reference, so if the same drawable changes its content, no new
        // bitmap is made.
        if (drawable != mShaderDrawable) {
            updateShader(drawable);
        }
        // No image, or no size to render at: nothing is drawn, not even the background circle.
        if (mShader == null) {
            return;
        }

        // Padding is taken off, so the circle fits inside the content area.
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        final float diameter = Math.min(width, height);
        // Covers views that have not been laid out yet, or whose padding leaves no room.
        if (diameter <= 0) {
            return;
        }
        final float cx = getPaddingLeft() + width / 2f;
        final float cy = getPaddingTop() + height / 2f;
        // Taking the larger scale makes the bitmap cover the whole circle. A 200x100 bitmap with a
        // diameter of 100 gives max(0.5, 1.0) = 1.0.
        final float scale = Math.max(diameter / mBitmapWidth, diameter / mBitmapHeight);

        mShaderMatrix.setScale(scale, scale);
        // Moves the scaled bitmap so its centre falls on the circle's centre. In that example the
        // x shift is cx - 100, so the middle 100 px show.
        mShaderMatrix.postTranslate(cx - mBitmapWidth * scale / 2f, cy - mBitmapHeight * scale / 2f);
        mShader.setLocalMatrix(mShaderMatrix);
        // The paint's shader fills the circle. CLAMP tiling only matters at the edges, which the
        // cover scale keeps outside the circle.
        canvas.drawCircle(cx, cy, diameter / 2f, mPaint);
    }

    private void updateShader(Drawable drawable) {
        mShaderDrawable = drawable;
        final Bitmap bitmap = toBitmap(drawable);
        if (bitmap == null) {
            mShader = null;
        } else {
            mBitmapWidth = bitmap.getWidth();
            mBitmapHeight = bitmap.getHeight();
            mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        // A null shader clears the old one from the paint as well.
        mPaint.setShader(mShader);
    }

    /**
     * The bitmap of a BitmapDrawable, otherwise the drawable rendered at its intrinsic size (the
     * view's size when it has none, e.g. a colour).
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable without a bitmap falls through and is drawn the same way as other
        // drawables.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as a ColorDrawable, are rendered at the view's
        // size.
        if (width <= 0 || height <= 0) {
            width = getWidth();
            height = getHeight();
        }
        // Before layout the view's size is 0, so there is nothing to render into.
        if (width <= 0 || height <= 0) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The drawable's bounds are saved and restored, so drawing it into the bitmap leaves its
        // bounds as they were.
        final Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }
}
