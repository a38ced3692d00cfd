/*
 * Callback that receives the bitmap produced by an image compression.
 */
package com.quanetix.gpinstructor.interfaces;

import android.graphics.Bitmap;

public interface OnImageCompressionListener {
    void onImageCompressed(Bitmap bitmap);
}
