package com.quanetix.gpinstructor.extra_fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.interfaces.OnPhotoSelectedListener;

import java.io.File;

/**
 * Lets the user pick a picture from the gallery and passes its file path and size in KB to the
 * host activity, which must implement OnPhotoSelectedListener.
 */
public class SelectPhotoDialog extends DialogFragment {

    private static final int PICK_IMAGE_REQUEST = 1;

    private OnPhotoSelectedListener onPhotoSelectedListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        onPhotoSelectedListener = (OnPhotoSelectedListener) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_select_photo, container, false);

        view.findViewById(R.id.dialog_select_photo_gallery_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            String imagePath = getImagePath(data.getData());
            if (imagePath != null) {
                double sizeKB = new File(imagePath).length() / 1024.0;
                onPhotoSelectedListener.getImage(imagePath, sizeKB);
            }
            dismiss();
        }
    }

    /**
     * A "file" Uri carries the path itself; any other Uri is looked up in the MediaStore DATA
     * column. Returns null if no path is found.
     */
    private String getImagePath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        String imagePath = null;
        Cursor cursor = requireActivity().getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return imagePath;
    }
}
