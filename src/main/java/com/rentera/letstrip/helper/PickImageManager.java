/*
 * Runs an Activity's image-picking flows: camera capture, gallery choice, cropping and a
 * multi-image selector. Each flow starts with startActivityForResult and a request code defined
 * here. The owning Activity must pass its onActivityResult calls on to this manager. The manager
 * then either moves on to cropping or reports the chosen image Uris to the listener saved by the
 * last pick call. Below KitKat the platform crop intent writes into a temp file; from KitKat on,
 * the bundled Crop library writes into the cache directory. The camera and crop Uris are kept in
 * fields between the start of a flow and its result.
 */
package com.rentera.letstrip.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.rentera.letstrip.Constants;
import com.rentera.letstrip.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class PickImageManager {
    /**
     * Receives one Uri for a single pick (the crop output, which may be null), or one Uri per
     * selected file for a multi pick.
     */
    public static interface OnPickImageListener{
        void onPickImageSuccess(PickImageManager manager, Uri... uri);
    }
    protected static final String TAG = PickImageManager.class.getSimpleName();
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * REQUEST_IMAGE belongs to the multi-image selector.
     */
    public final static int PICK_FROM_CAMERA = 1;
    public final static int PICK_FROM_GALLERY = 2;
    public final static int PIC_CROP = 3;
    public final static int REQUEST_IMAGE = 4;

    public static final String CAMERA_FILENAME = "camera.jpg";
    public static final String CROP_FILENAME = "cropimage.jpg";

    /**
     * File Uri the camera writes its photo into; it is read again when the camera result arrives,
     * to start cropping.
     */
    private Uri mImageFileUri;
    /**
     * Output of the last crop, passed to the listener on success. It is set when a crop or a
     * pre-KitKat gallery pick starts, or from the Crop library's result.
     */
    private Uri mCropImageFileUri;
    private OnPickImageListener mOnPickImageListener;

    private final Activity mActivity;

    public PickImageManager(Activity activity){
        this.mActivity = activity;
    }

    protected Context getContext(){
        return mActivity;
    }

    public Uri getImageFileUri() {
        return mImageFileUri;
    }

    public Uri getCropImageFileUri() {
        return mCropImageFileUri;
    }

    /**
     * Any result other than RESULT_OK is ignored, so a cancelled camera or crop sends no callback.
     * A camera result always goes on to cropping. A gallery result goes on to cropping from KitKat
     * on; on older versions the gallery intent already cropped, so the result is reported at once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_FROM_CAMERA) {
                Log.i(TAG, "onActivityResult, PICK_FROM_CAMERA");
                startCrop(mImageFileUri);
            } else if (requestCode == PICK_FROM_GALLERY) {
                Log.i(TAG, "onActivityResult, PICK_FROM_GALLERY");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    // data.getData() is the content Uri the user picked, and it becomes the crop
                    // source.
                    startCrop(data.getData());
                }else{
                    onPickImageSuccess();
                }
            } else if (requestCode == PIC_CROP) {
                Log.i(TAG, "onActivityResult, PIC_CROP");
                onPickImageSuccess();
            } else if (requestCode == com.soundcloud.android.crop.Crop.REQUEST_CROP) {
                Log.i(TAG, "onActivityResult, REQUEST_CROP");
                // The Crop library returns its output Uri in the result Intent, replacing any
                // earlier crop Uri.
                mCropImageFileUri = com.soundcloud.android.crop.Crop.getOutput(data);
                onPickImageSuccess();
            }else if (requestCode == REQUEST_IMAGE){
                // Each entry is a file path; onPickImageSuccessMulti turns it into a file Uri.
                List<String> path = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                onPickImageSuccessMulti(path);
            }

        }
    }

    protected void startActivityForResult(Intent intent, int requestCode){
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Item 0 starts the camera flow and item 1 the gallery flow, both with the given listener.
     * Item 0 is preselected, and the dialog is dismissed after any choice.
     */
    public void showPickImageDialog(final OnPickImageListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_pick_image_selector);
        builder.setSingleChoiceItems(R.array.pick_image_selector, 0, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(which == 0){
                            //Camera
                            pickImageFromCamera(listener);
                        }else if (which == 1){
                            //Gallery
                            pickImageFromGallery(listener);
                        }
                        dialog.dismiss();
                    }
                }
        );

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * A positive count opens the selector in multi mode with that limit, so 5 allows up to five
     * images; zero or a negative count opens single mode. The selector offers a camera option in
     * both modes.
     */
    public void startPickImage(int maxImagesCount, final OnPickImageListener listener){
        this.mOnPickImageListener = listener;
        Intent intent = new Intent(getContext(), MultiImageSelectorActivity.class);
        // whether show camera
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
        // max select image amount
        if (maxImagesCount > 0){
            intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, maxImagesCount);
            // select mode (MultiImageSelectorActivity.MODE_SINGLE OR MultiImageSelectorActivity.MODE_MULTI)
            intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
        }else{
            intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
        }
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * Pick image from camera
     * */
    public void pickImageFromCamera(OnPickImageListener listener) {
        this.mOnPickImageListener = listener;
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // Any existing file is replaced by an empty one. The camera writes its photo there,
            // and the Uri is kept for startCrop when the result comes back.
            File file = this.createTempFile(CAMERA_FILENAME);
            mImageFileUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageFileUri);

            startActivityForResult(intent, PICK_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pick image from gallery
     * */
    public void pickImageFromGallery(OnPickImageListener listener) {
        this.mOnPickImageListener = listener;
        // Before KitKat, the gallery intent itself is asked to crop to a square of
        // AVATAR_IMAGE_SIZE and write into the crop file, so its result needs no further crop
        // step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            int cropsize = Constants.AVATAR_IMAGE_SIZE;
            final Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", cropsize);
            intent.putExtra("outputY", cropsize);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
            try {
                intent.putExtra("return-data", false);

                File f = this.createTempFile(CROP_FILENAME);
                try {
                    f.createNewFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                mCropImageFileUri = Uri.fromFile(f);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mCropImageFileUri);

                startActivityForResult(intent, PICK_FROM_GALLERY);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }else{
            // From KitKat on, a plain chooser picks any image, and cropping follows in
            // onActivityResult.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            Intent i = Intent.createChooser(intent, "Select Picture");
            startActivityForResult(i, PICK_FROM_GALLERY);
        }
    }

    /**
     * Crop image
     */
    protected void startCrop(Uri picUri) {
        // Before KitKat, the platform crop action writes a square image into the temp crop file.
        // If no app handles the action, the error is only printed and no result arrives.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                int cropsize = Constants.AVATAR_IMAGE_SIZE;
                final Intent cropIntent = new Intent("com.android.camera.action.CROP");
                // indicate image type and Uri
                cropIntent.setDataAndType(picUri, "image/*");
                // set crop properties
                cropIntent.putExtra("crop", "true");
                // indicate aspect of desired crop
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                // indicate output X and Y
                cropIntent.putExtra("outputX", cropsize);
                cropIntent.putExtra("outputY", cropsize);

                // retrieve data on return
                cropIntent.putExtra("return-data", false);
                File f = this.createTempFile(CROP_FILENAME);

                // If the file cannot be created, no output extra is set and mCropImageFileUri
                // keeps its previous value.
                try {
                    f.createNewFile();
                    mCropImageFileUri = Uri.fromFile(f);
                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCropImageFileUri);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                startActivityForResult(cropIntent, PIC_CROP);
            }
            // respond to users whose devices do not support the crop action
            catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        }else{
            // From KitKat on, the Crop library writes a square crop into the app cache directory
            // and reports back to mActivity with its own request code.
            File cacheDir = getContext().getCacheDir();
            android.net.Uri outputUri = Uri.fromFile(new File(cacheDir, CROP_FILENAME));
            Crop.of(picUri, outputUri).asSquare().start(mActivity);
        }
    }

    /**
     * Returns a File in the app temp folder. An existing file is deleted and recreated empty; a
     * missing one is not created here, so callers that need it on disk create it themselves.
     */
    private File createTempFile(String fileName){
        File tempDir = Constants.getTempFolder(getContext());
        File file = new File(tempDir, fileName);
        if (file.exists()) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Passes the single crop Uri, which is null if no crop output was ever set.
     */
    private void onPickImageSuccess(){
        if (this.mOnPickImageListener != null){
            this.mOnPickImageListener.onPickImageSuccess(this, mCropImageFileUri);
        }
    }

    /**
     * Turns each path into a file Uri in the same order, so three paths give a three-element
     * array. An empty list gives an empty array, and a null list or a missing listener sends
     * nothing.
     */
    private void onPickImageSuccessMulti(List<String> path){
        if (this.mOnPickImageListener != null && path != null){
            Uri[] uriArray = new Uri[path.size()];
            for (int i=0; i < path.size(); i++){
                File file = new File(path.get(i));
                uriArray[i] = Uri.fromFile(file);
            }
            this.mOnPickImageListener.onPickImageSuccess(this, uriArray);
        }
    }
}
