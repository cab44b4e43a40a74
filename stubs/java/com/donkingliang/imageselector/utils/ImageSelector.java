/*
 * Replacement for the image selector library (com.donkingliang.imageselector), which no registry
 * here serves: only the members that the SDK calls, written from those callers. start opens
 * ImageSelectorActivity, which lists the device's images and returns the chosen path.
 */
package com.donkingliang.imageselector.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.donkingliang.imageselector.ImageSelectorActivity;

public class ImageSelector {
    /**
     * The string list extra of the result that holds the chosen image paths.
     */
    public static final String SELECT_RESULT = "select_result";
    public static final String USE_CAMERA = "use_camera";
    public static final String IS_SINGLE = "is_single";
    public static final String IS_CROP = "is_crop";
    public static final String MAX_SELECT_COUNT = "max_select_count";
    public static final String CAN_PREVIEW = "can_preview";

    public static ImageSelectorBuilder builder() {
        return new ImageSelectorBuilder();
    }

    /**
     * Takes and keeps the callers' settings; the picker offers a single choice.
     */
    public static class ImageSelectorBuilder {
        private boolean useCamera = true;
        private boolean isSingle = false;
        private boolean isCrop = false;
        private int maxSelectCount = 0;
        private boolean canPreview = true;

        public ImageSelectorBuilder useCamera(boolean useCamera) {
            this.useCamera = useCamera;
            return this;
        }

        public ImageSelectorBuilder setSingle(boolean isSingle) {
            this.isSingle = isSingle;
            return this;
        }

        public ImageSelectorBuilder setCrop(boolean isCrop) {
            this.isCrop = isCrop;
            return this;
        }

        public ImageSelectorBuilder setMaxSelectCount(int maxSelectCount) {
            this.maxSelectCount = maxSelectCount;
            return this;
        }

        public ImageSelectorBuilder canPreview(boolean canPreview) {
            this.canPreview = canPreview;
            return this;
        }

        public void start(Activity activity, int requestCode) {
            activity.startActivityForResult(intent(activity), requestCode);
        }

        public void start(Fragment fragment, int requestCode) {
            fragment.startActivityForResult(intent(fragment.getContext()), requestCode);
        }

        private Intent intent(Context context) {
            return new Intent(context, ImageSelectorActivity.class)
                    .putExtra(USE_CAMERA, useCamera)
                    .putExtra(IS_SINGLE, isSingle)
                    .putExtra(IS_CROP, isCrop)
                    .putExtra(MAX_SELECT_COUNT, maxSelectCount)
                    .putExtra(CAN_PREVIEW, canPreview);
        }
    }
}
