package com.quanetix.gpinstructor.extra_java_classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.quanetix.gpinstructor.interfaces.OnImageCompressionListener;

/**
 * Decodes the picture at the given file path scaled down so its longer side is at most about
 * MAX_SIDE pixels, and hands the bitmap to the listener on the main thread.
 */
public class CompressImage extends AsyncTask<String, Void, Bitmap> {

    private static final int MAX_SIDE = 1280;

    private final OnImageCompressionListener listener;

    public CompressImage(OnImageCompressionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... paths) {
        // The first pass reads only the dimensions.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(paths[0], options);

        int longerSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (longerSide / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(paths[0], options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        listener.onImageCompressed(bitmap);
    }
}
