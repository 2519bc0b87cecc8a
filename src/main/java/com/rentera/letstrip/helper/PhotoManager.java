/*
 * Builds image request URIs for the app's HTTP service, and shows a randomly chosen cached home
 * image as a view's picture or background. Both methods use only the Context given at creation,
 * and getInstance returns a new manager on every call.
 */
package com.rentera.letstrip.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.rentera.letstrip.Common;
import com.rentera.letstrip.Constants;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;
import java.util.regex.Pattern;

public class PhotoManager {
    protected static final String TAG = PhotoManager.class.getSimpleName();
    private final Context mContext;

    public static PhotoManager getInstance(Context context) {
        return new PhotoManager(context);
    }

    private PhotoManager(Context context) {
        this.mContext = context;
    }

    protected Context getContext(){
        return this.mContext;
    }

    /**
     * Parameters are appended in a fixed order, and a null subType or size is left out. For id 5,
     * type "hotel", no subtype and size "small", the query is
     * sig=<signature>&q=image&type=hotel&size=small&refid=5.
     */
    public Uri getPhotoUri(long id, String categoryType, String subType, String size){
        Uri.Builder builder = Uri.parse(Constants.HTTP_SERVICE_URL).buildUpon();
        builder.appendQueryParameter("sig", Common.getPackageSignature(getContext()));
        builder.appendQueryParameter("q", "image");
        builder.appendQueryParameter("type", categoryType);
        if (subType != null){
            builder.appendQueryParameter("subtype", subType);
        }
        if (size != null){
            builder.appendQueryParameter("size", size);
        }
        builder.appendQueryParameter("refid", String.valueOf(id));

        return builder.build();
    }

    public void updateHomeBackground(final View imageView){
        if (imageView != null){
            // Candidates are files named home_, then digits, then jpg, such as home_12.jpg.
            final Pattern fileNamePattern =  Pattern.compile("^home_([\\d]+).jpg$");
            File tempDir = new File(Constants.getTempFolder(getContext()), "home");
            if (tempDir.exists()){
                File[] fileList = tempDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return fileNamePattern.matcher(name).matches();
                    }
                });
                if (fileList != null && fileList.length > 0){
                    Random rnd = new Random();
                    // nextInt returns a value from 0 to length-1, so with three files each one has
                    // an equal chance of being picked.
                    int index = rnd.nextInt(fileList.length);
                    if (index > -1 && index < fileList.length){
                        // Any failure while decoding or applying the bitmap is printed, and the
                        // view keeps its current image.
                        try {
                            File imageFile = fileList[index];

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                            // decodeFile returns null for unreadable or non-image files, and then
                            // nothing changes.
                            if (bitmap != null){
                                BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
                                // An ImageView gets the drawable as its image; any other View gets
                                // it as its background.
                                if (imageView instanceof ImageView){
                                    ((ImageView)imageView).setImageDrawable(drawable);
                                }else{
                                    imageView.setBackgroundDrawable(drawable);
                                }
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                }
            }
        }
    }
}
