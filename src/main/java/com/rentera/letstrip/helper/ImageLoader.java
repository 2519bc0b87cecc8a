/*
 * Wraps Glide in a fluent builder: load sets the image Uri, the option methods add up into one
 * RequestOptions, and into or download ends the chain. into shows the image in an ImageView, while
 * download decodes it as a bitmap and writes it to a file as JPEG. download uses an asynchronous
 * target on the main thread and a blocking fetch on any other thread. Each with call builds a new
 * instance, so options from one chain do not carry into another.
 */
package com.rentera.letstrip.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * {@link com.bumptech.glide.Glide} wrapper
 */
public class ImageLoader {
    public static final String TAG = ImageLoader.class.getSimpleName();

    private Context mContext;

    private Uri mImageUri;

    private RequestOptions mOptions;

    /**
     * The constructor is private, so every chain starts here with fresh options.
     */
    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    private ImageLoader(Context context) {
        mContext = context;
        mOptions = new RequestOptions();
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * True only when the calling thread's Looper is the main Looper; download uses this to avoid
     * blocking the main thread.
     */
    private boolean isOnMainThread() {
        boolean ret = false;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            ret = true;
        }

        return ret;
    }

    public ImageLoader load(Uri uri) {
        // Only the last Uri set is used, and a null Uri is passed on to Glide as is.
        mImageUri = uri;
        return this;
    }

    public ImageLoader placeholder(@DrawableRes int resId) {
        mOptions.placeholder(resId);
        return this;
    }

    public ImageLoader error(@DrawableRes int resId) {
        mOptions.error(resId);
        return this;
    }

    public ImageLoader resize(int width, int height) {
        // Fixes the decoded size in pixels through Glide's override, in place of the target's
        // size.
        mOptions.override(width, height);
        return this;
    }

    public ImageLoader dontAnimate() {
        mOptions.dontAnimate();
        return this;
    }

    public ImageLoader centerCrop() {
        mOptions.centerCrop();
        return this;
    }

    public ImageLoader fitCenter() {
        mOptions.fitCenter();
        return this;
    }

    public ImageLoader centerInside() {
        mOptions.centerInside();
        return this;
    }

    public void into(ImageView imageView) {
        try {
            // An IllegalArgumentException from Glide is swallowed, so nothing loads and no error
            // surfaces.
            Glide.with(getContext())
                    .load(mImageUri)
                    .apply(mOptions)
                    .into(imageView);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Loads the image and saves it as JPEG into the given file
     *
     * @param imageFile
     */
    public void download(final File imageFile) {
        try {
            // On the main thread the bitmap arrives later in a SimpleTarget, so the file is
            // written after download has returned.
            if (isOnMainThread()) { // on main thread
                Glide.with(getContext())
                        .asBitmap()
                        .load(mImageUri)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if (resource != null) {
                                    FileOutputStream out = null;

                                    try {
                                        out = new FileOutputStream(imageFile);
                                        // JPEG quality 60
                                        resource.compress(Bitmap.CompressFormat.JPEG, 60, out);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            if (out != null) {
                                                out.close();
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
            } else { // not on main thread
                // Off the main thread submit().get() blocks until decoding ends, so the file is
                // written before download returns unless loading fails.
                Bitmap resource = Glide.with(getContext())
                        .asBitmap()
                        .load(mImageUri)
                        .submit().get();

                if (resource != null) {
                    FileOutputStream out = null;

                    try {
                        out = new FileOutputStream(imageFile);
                        // JPEG quality 60
                        resource.compress(Bitmap.CompressFormat.JPEG, 60, out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // Failures are only printed, and an interrupt stays set on the thread. imageFile may
            // then be missing or partly written.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }
}
