// Stand-in for Android-Image-Cropper's CropImage (not served): hands the crop on to android-crop
// (com.soundcloud.android.crop, served), whose CropImageActivity writes the result to a file in the cache dir.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.soundcloud.android.crop.Crop;

import java.io.File;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    /** The result code android-crop's activity finishes with when the crop fails. */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = Crop.RESULT_ERROR;

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result carried by the crop activity's reply, or null when there is none (cancelled). */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : new ActivityResult(Crop.getOutput(data), Crop.getError(data));
    }

    public static final class ActivityBuilder {
        private final Uri source;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        public void start(Activity activity) {
            Uri output = Uri.fromFile(new File(activity.getCacheDir(), "cropped.jpg"));
            Crop.of(source, output).start(activity, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Throwable error;

        ActivityResult(Uri uri, Throwable error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error == null || error instanceof Exception ? (Exception) error : new Exception(error);
        }
    }
}
