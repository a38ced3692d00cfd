package com.quanetix.gpinstructor.interfaces;

public interface BitmapToByteConversionListener {

    /**
     * Receives the converted bytes together with a size given as an int.
     */
    void onConversionFinished(byte[] bytes, int bytesSize);
}
