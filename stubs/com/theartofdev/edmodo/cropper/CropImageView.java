// Small working replacement for the image cropper library: the crop window's options that
// CropImage.ActivityBuilder takes.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    /**
     * Only ON here; the library also has OFF and ON_TOUCH.
     */
    public enum Guidelines {
        ON
    }
}
