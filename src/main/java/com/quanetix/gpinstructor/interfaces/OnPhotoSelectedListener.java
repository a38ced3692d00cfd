/*
 * Callback that receives a selected photo's path and its file size.
 */
package com.quanetix.gpinstructor.interfaces;

public interface OnPhotoSelectedListener {

    void getImage(String imagePath, double mFileSize);
}
