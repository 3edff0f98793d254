// Small working replacement for the image cropper library: it picks a picture from the gallery or
// the camera and hands it to CropImageActivity, whose crop is the whole picture.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String CROP_IMAGE_ERROR_EXTRA = "cropper.error";

    private CropImage() {
    }

    // Files in the app's cache are handed to other apps and back through the FileProvider that the
    // manifest declares under this authority.
    static Uri getCacheFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".cropper", file);
    }

    private static Uri getCaptureImageOutputUri(Context context) {
        return getCacheFileUri(context, new File(context.getCacheDir(), "camera.jpg"));
    }

    public static void startPickImageActivity(Activity activity) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, getCaptureImageOutputUri(activity))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent chooser = Intent.createChooser(gallery, null)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        activity.startActivityForResult(chooser, PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    // The gallery answers with the picked Uri; the camera writes to its output file and answers
    // with none.
    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data != null && data.getData() != null ? data.getData() : getCaptureImageOutputUri(context);
    }

    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            return false;
        try {
            context.getContentResolver().openInputStream(uri).close();
            return false;
        } catch (Exception ex) {
            return true;
        }
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null)
            return null;
        return new ActivityResult(data.getData(), (Exception) data.getSerializableExtra(CROP_IMAGE_ERROR_EXTRA));
    }

    public static final class ActivityBuilder {
        private final Uri source;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        // Guidelines and multi-touch shape the crop window, which this replacement does not show.
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /**
         * Ignored here, while the library turns multi-touch resizing of the crop window on or off.
         */
        public ActivityBuilder setMultiTouchEnabled(boolean multiTouchEnabled) {
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class).setData(source);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
