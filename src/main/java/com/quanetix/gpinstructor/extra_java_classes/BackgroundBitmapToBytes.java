package com.quanetix.gpinstructor.extra_java_classes;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.quanetix.gpinstructor.interfaces.BitmapToByteConversionListener;

import java.io.ByteArrayOutputStream;

/**
 * Converts a bitmap to JPEG bytes in the background. The Uri argument is unused: callers pass
 * null. The quality drops as the picked file (sizeKB) gets larger.
 */
public class BackgroundBitmapToBytes extends AsyncTask<Uri, Integer, byte[]> {

    private final BitmapToByteConversionListener listener;
    private final Bitmap bitmap;
    private final double sizeKB;
    private final int requestCode;

    public BackgroundBitmapToBytes(BitmapToByteConversionListener listener, Bitmap bitmap, double sizeKB, int requestCode) {
        this.listener = listener;
        this.bitmap = bitmap;
        this.sizeKB = sizeKB;
        this.requestCode = requestCode;
    }

    @Override
    protected byte[] doInBackground(Uri... uris) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, getQuality(), stream);
        return stream.toByteArray();
    }

    @Override
    protected void onPostExecute(byte[] bytes) {
        listener.onConversionFinished(bytes, requestCode);
    }

    private int getQuality() {
        if (sizeKB <= 500) {
            return 90;
        } else if (sizeKB <= 2000) {
            return 75;
        } else if (sizeKB <= 5000) {
            return 60;
        }
        return 50;
    }
}
