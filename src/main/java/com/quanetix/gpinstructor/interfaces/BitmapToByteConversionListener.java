package com.quanetix.gpinstructor.interfaces;

public interface BitmapToByteConversionListener {

    /**
     * Receives the converted bytes together with the request code the conversion was started with.
     */
    void onConversionFinished(byte[] bytes, int requestCode);
}
