/*
 * Lets a teacher edit or delete one existing doubt solution that arrives through the intent,
 * together with the doubt it answers. The text box and the image view are filled from the
 * solution. The image button either removes the current image or opens a photo picker, and the
 * picked photo flows through getImage, onImageCompressed, convertBitmapToBytes and
 * onConversionFinished into mImageBytes. On update, a newly picked image is first uploaded to
 * Firebase Storage and its download URL stored in the model; uploadData then writes the solution,
 * the HasSolutions marker and the refreshed doubt in one multi-path database update. The menu's
 * delete action removes the solution and the marker, then its stored image, and both success paths
 * set a preference flag and close the screen.
 */
package com.quanetix.gpinstructor.general_activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.adapters.DoubtSolutionAdapter;
import com.quanetix.gpinstructor.extra_fragments.SelectPhotoDialog;
import com.quanetix.gpinstructor.extra_java_classes.BackgroundBitmapToBytes;
import com.quanetix.gpinstructor.extra_java_classes.CompressImage;
import com.quanetix.gpinstructor.extra_java_classes.CreateOrderKey;
import com.quanetix.gpinstructor.interfaces.BitmapToByteConversionListener;
import com.quanetix.gpinstructor.interfaces.OnImageCompressionListener;
import com.quanetix.gpinstructor.interfaces.OnPhotoSelectedListener;
import com.quanetix.gpinstructor.models.DoubtModel;
import com.quanetix.gpinstructor.models.DoubtSolutionModel;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.HashMap;

public class EditDoubtSolutionActivity extends AppCompatActivity implements
        BitmapToByteConversionListener,
        OnPhotoSelectedListener,
        OnImageCompressionListener {

    private EditText solutionTx;
    private ImageView imageView;
    private Button addImageBtn, updateBtn;
    /**
     * Both models come from intent extras in onCreate and are changed in place; uploadData and
     * delete build every database and storage path from them.
     */
    private DoubtSolutionModel doubtSolutionModel;
    private DoubtModel doubtModel;

    /**
     * Bytes of a newly picked image, set only by onConversionFinished. A non-null value makes the
     * next update upload before writing data, and removing the image clears it.
     */
    private byte[] mImageBytes;
    /**
     * Set once the user removes an image. After a successful update it triggers deleting the
     * stored file, but only if no new image URL has replaced the old one by then.
     */
    private boolean isDeleted = false;
    /**
     * Taken from the compressed bitmap and copied into the model only after an upload succeeds.
     */
    private int imageWidth, imageHeight;
    private String solution;
    /**
     * Size reported with the picked photo, kept here because compression finishes in a later
     * callback that does not carry it.
     */
    private double imageSizeKB;

    /**
     * Progress dialog; showProgress replaces it on each call, and the completion and failure
     * callbacks dismiss it.
     */
    private AlertDialog alertDialog;
    private DatabaseReference databaseReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_doubt_solution);

        updateBtn = findViewById(R.id.edit_doubt_sol_publish_btn_id);
        imageView = findViewById(R.id.edit_doubt_sol_image_view_id);
        solutionTx = findViewById(R.id.edit_doubt_sol_tx_id);
        addImageBtn = findViewById(R.id.edit_doubt_sol_add_image_btn_id);

        Toolbar toolbar = findViewById(R.id.edit_doubt_solution_toolbar_id);
        setSupportActionBar(toolbar);

        // Root reference, so every write below passes full paths starting from the root.
        databaseReference = FirebaseDatabase.getInstance().getReference();


        // Both extras are cast without checks, and the solution model must be present because its
        // text is read straight away.
        doubtSolutionModel = (DoubtSolutionModel) getIntent().getSerializableExtra("doubtSolutionModel");
        doubtModel = (DoubtModel) getIntent().getSerializableExtra("doubtModel");

        solutionTx.setText(doubtSolutionModel.getSolution());
        // An existing image is shown and the button gets its remove label, which the click handler
        // then uses as its mode flag.
        if (doubtSolutionModel.getImageUrl() != null) {
            Glide.with(this).load(doubtSolutionModel.getImageUrl()).into(imageView);
            addImageBtn.setText(getString(R.string.remove_image));
            imageView.setVisibility(View.VISIBLE);
        }

        //set on click listeners

        addImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's current label picks the action: the remove label clears the image,
                // and any other label opens the picker.
                if (addImageBtn.getText().equals(getString(R.string.remove_image))) {
                    isDeleted = true;
                    // With the URL and the dimensions cleared, the solution node rewritten by
                    // uploadData has no image fields.
                    doubtSolutionModel.setImageUrl(null);
                    doubtSolutionModel.setImageHeight(null);
                    doubtSolutionModel.setImageWidth(null);
                    addImageBtn.setText(getString(R.string.add_image));
                    // Dropping the pending bytes stops a picked but unsaved image from being
                    // uploaded.
                    mImageBytes = null;
                    imageView.setVisibility(View.GONE);
                } else {
                    // The chosen photo comes back through getImage, this activity's
                    // OnPhotoSelectedListener callback.
                    SelectPhotoDialog photoDialog = new SelectPhotoDialog();
                    photoDialog.show(getSupportFragmentManager(), "Select Image");
                }

            }
        });


        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: blank text with the original image kept passes this check, but blank
                // text after removing the image, with nothing new picked, is rejected.
                solution = solutionTx.getText().toString().trim();
                if (TextUtils.isEmpty(solution) && doubtSolutionModel.getImageUrl() == null && mImageBytes == null) {
                    Toast.makeText(EditDoubtSolutionActivity.this, "Please provide solution", Toast.LENGTH_SHORT).show();
                } else {
                    showProgress();
                    alertDialog.show();
                    // With new bytes, uploadImage calls uploadData only once the download URL is
                    // known, so the written record points to the new file.
                    if (mImageBytes != null) {
                        uploadImage();
                    } else {
                        uploadData();
                    }

                }
            }
        });
    }


    private void uploadImage() {
        // This Storage path repeats the database path segments under DoubtImages/Solutions, and
        // the file is named solutionId + ".jpg". A re-upload replaces the same object. The removal
        // in uploadData and in delete builds the same path, so all three must stay in sync.
        final StorageReference storageReference = FirebaseStorage.getInstance().getReference().child("DoubtImages/Solutions")
                .child(doubtSolutionModel.getClassId())
                .child(doubtSolutionModel.getSubjectId())
                .child(doubtSolutionModel.getChapterId())
                .child(doubtSolutionModel.getTopicId())
                .child(doubtSolutionModel.getVideoId())
                .child(doubtSolutionModel.getUid())
                .child(doubtSolutionModel.getDoubtId())
                .child(doubtSolutionModel.getSolutionId() + ".jpg");

        UploadTask uploadTask = storageReference.putBytes(mImageBytes);
        uploadTask.continueWith(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                return storageReference.getDownloadUrl();
            }
        });

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // The download URL is fetched in a separate call after the upload succeeds, then
                // stored with the compressed dimensions before the database write.
                storageReference.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        if (task.isSuccessful()) {
                            try {
                                String downloadUrl = task.getResult().toString();
                                doubtSolutionModel.setImageUrl(downloadUrl);
                                doubtSolutionModel.setImageHeight(imageHeight);
                                doubtSolutionModel.setImageWidth(imageWidth);
                                uploadData();

                            } catch (Exception e) {
                                // If reading the URL or writing the model throws, the attempt ends
                                // with the dialog closed.
                                alertDialog.dismiss();
                                Toast.makeText(EditDoubtSolutionActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            alertDialog.dismiss();
                            updateBtn.setEnabled(true);
                            Toast.makeText(EditDoubtSolutionActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // An upload failure leaves mImageBytes set, so tapping update again retries the
                // upload.
                alertDialog.dismiss();
                Toast.makeText(EditDoubtSolutionActivity.this, "Fail to create solution", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void uploadData() {
        // The text is read from the box again, so the record holds the box's current contents.
        String solutionTx = this.solutionTx.getText().toString().trim();

        // Builds the full solution record. Writing it at its path replaces the whole node, so any
        // field that is left out or null is absent afterwards.
        HashMap<String, Object> solutionHashMap = new HashMap<>();
        solutionHashMap.put("solution", solutionTx);
        solutionHashMap.put("solutionId", doubtSolutionModel.getSolutionId());
        solutionHashMap.put("classId", doubtSolutionModel.getClassId());
        solutionHashMap.put("subjectId", doubtSolutionModel.getSubjectId());
        solutionHashMap.put("topicId", doubtSolutionModel.getTopicId());
        solutionHashMap.put("chapterId", doubtSolutionModel.getChapterId());
        solutionHashMap.put("doubtId", doubtSolutionModel.getDoubtId());
        solutionHashMap.put("videoId", doubtSolutionModel.getVideoId());
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own clock
        // time when the write lands, so an edit moves the solution's order key to the present. The
        // original time below is carried over unchanged.
        solutionHashMap.put("orderKey", ServerValue.TIMESTAMP);
        solutionHashMap.put("imageUrl", doubtSolutionModel.getImageUrl());
        solutionHashMap.put("imageHeight", doubtSolutionModel.getImageHeight());
        solutionHashMap.put("imageWidth", doubtSolutionModel.getImageWidth());
        solutionHashMap.put("time", doubtSolutionModel.getTime());
        solutionHashMap.put("from", "teacher");
        if (doubtSolutionModel.getUid() != null) {
            solutionHashMap.put("uid", doubtSolutionModel.getUid());
        }

        HashMap<String, Object> uploadMap = new HashMap<>();
        // All paths in one updateChildren map are applied atomically: the three locations either
        // all change or none do.
        uploadMap.put("Data/Doubts/Solutions/" + doubtSolutionModel.getClassId() + "/" +
                doubtSolutionModel.getSubjectId() + "/" +
                doubtSolutionModel.getChapterId() + "/" +
                doubtSolutionModel.getTopicId() + "/" +
                doubtSolutionModel.getVideoId() + "/" +
                doubtSolutionModel.getUid() + "/" +
                doubtSolutionModel.getDoubtId() + "/" +
                doubtSolutionModel.getSolutionId(), solutionHashMap);

        // Marks the doubt as having at least one solution; the stored value is only true.
        uploadMap.put("Data/Doubts/HasSolutions/" + doubtSolutionModel.getClassId() + "/" +
                doubtSolutionModel.getSubjectId() + "/" +
                doubtSolutionModel.getChapterId() + "/" +
                doubtSolutionModel.getTopicId() + "/" +
                doubtSolutionModel.getVideoId() + "/" +
                doubtSolutionModel.getUid() + "/" +
                doubtSolutionModel.getDoubtId(), true);


        // The whole doubt is written again under DoubtReplies, keyed by the doubt's own uid and
        // doubtId. It gets a fresh order key and solutionExist set to true.
        String orderKey = CreateOrderKey.getOrderKey(this);
        doubtModel.setOrderKey(orderKey);
        doubtModel.setSolutionExist(true);
        uploadMap.put("Data/Doubts/DoubtReplies/" +
                doubtModel.getUid() + "/"
                + doubtModel.getDoubtId(), doubtModel);


        // The dialog is dismissed whether or not the write succeeded. On failure the screen stays
        // open with its edits and any pending bytes, so the user can retry.
        databaseReference.updateChildren(uploadMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                alertDialog.dismiss();
                updateBtn.setEnabled(true);
                if (task.isSuccessful()) {

                    // Storage cleanup runs only after the database stops referencing the image.
                    // Example: remove the image, then pick a new one. isDeleted is true, but
                    // imageUrl now holds the new URL, so nothing is deleted, and that upload
                    // already overwrote the same object.
                    if (doubtSolutionModel.getImageUrl() == null && isDeleted) {
                        FirebaseStorage.getInstance().getReference().child("DoubtImages/Solutions")
                                .child(doubtSolutionModel.getClassId())
                                .child(doubtSolutionModel.getSubjectId())
                                .child(doubtSolutionModel.getChapterId())
                                .child(doubtSolutionModel.getTopicId())
                                .child(doubtSolutionModel.getVideoId())
                                .child(doubtSolutionModel.getUid())
                                .child(doubtSolutionModel.getDoubtId())
                                .child(doubtSolutionModel.getSolutionId() + ".jpg")
                                .delete();
                    }
                    // Mode 0 is private mode. The upload flag is set true here and in delete, and
                    // this class never reads it.
                    getApplicationContext().getSharedPreferences("com.quanetix.gpinstructor", 0).edit().putBoolean("upload", true).apply();

                    Toast.makeText(EditDoubtSolutionActivity.this, "Solution updated", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(EditDoubtSolutionActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                }
            }
        });


    }


    @Override
    public void getImage(String imagePath, double imageSizeKB) {
        // Compression receives the file path and returns its bitmap through onImageCompressed, so
        // the size is saved first for that later step.
        CompressImage compressImage = new CompressImage(this);
        this.imageSizeKB = imageSizeKB;
        compressImage.execute(imagePath);

    }


    @Override
    public void onImageCompressed(Bitmap bitmap) {
        // State 0 tags this conversion as the solution image, which onConversionFinished checks.
        convertBitmapToBytes(bitmap, imageSizeKB, 0);
    }


    private void convertBitmapToBytes(Bitmap bitmap, double imageSizeKB, int state) {
        BackgroundBitmapToBytes backgroundBitmapToBytes = new BackgroundBitmapToBytes(this, bitmap, imageSizeKB, state);
        try {
            // The bitmap is already in the constructor, so a single null Uri is passed as the task
            // parameter.
            backgroundBitmapToBytes.execute(new Uri[]{null});
        } catch (Exception e) {
        }
        // Dimensions come from the compressed bitmap, the same one handed to the conversion.
        imageHeight = bitmap.getHeight();
        imageWidth = bitmap.getWidth();

    }


    @Override
    public void onConversionFinished(byte[] imageBytes, int state) {
        // Only results tagged with state 0 are used; any other state is ignored.
        if (state == 0) {

            // Setting mImageBytes is what routes the next update through uploadImage.
            mImageBytes = imageBytes;
            // The label switches so that a second tap removes this new image.
            addImageBtn.setText(getString(R.string.remove_image));
            Glide.with(this)
                    .load(mImageBytes)
                    .into(imageView);
            imageView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds a fresh dialog on each call that the back button cannot close, and stores it in
     * alertDialog so the async callbacks can dismiss it.
     */
    private void showProgress() {
        View view = View.inflate(this, R.layout.progressbar_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_main_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete asks for confirmation and runs only on Yes; either way the item counts as handled
        // and true is returned.
        if (item.getItemId() == R.id.common_menu_delete_btn_id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Are you sure?");
            builder.setMessage("Do you want to delete this solution?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    delete();
                }
            });

            builder.setNegativeButton("no", null);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Writing null values deletes the solution node and the HasSolutions marker in one update; the
     * marker comes back if other solutions remain. The DoubtReplies entry is not changed here.
     */
    private void delete() {
        HashMap<String, Object> uploadMap = new HashMap<>();
        showProgress();
        alertDialog.show();
        uploadMap.put("Data/Doubts/Solutions/" + doubtSolutionModel.getClassId() + "/" +
                doubtSolutionModel.getSubjectId() + "/" +
                doubtSolutionModel.getChapterId() + "/" +
                doubtSolutionModel.getTopicId() + "/" +
                doubtSolutionModel.getVideoId() + "/" +
                doubtSolutionModel.getUid() + "/" +
                doubtSolutionModel.getDoubtId() + "/" +
                doubtSolutionModel.getSolutionId(), null);

        uploadMap.put("Data/Doubts/HasSolutions/" + doubtSolutionModel.getClassId() + "/" +
                doubtSolutionModel.getSubjectId() + "/" +
                doubtSolutionModel.getChapterId() + "/" +
                doubtSolutionModel.getTopicId() + "/" +
                doubtSolutionModel.getVideoId() + "/" +
                doubtSolutionModel.getUid() + "/" +
                doubtSolutionModel.getDoubtId(), null);


        databaseReference.updateChildren(uploadMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                alertDialog.dismiss();
                updateBtn.setEnabled(true);
                if (task.isSuccessful()) {

                    // Called after the removal succeeds, so its check runs against data that no
                    // longer holds this solution.
                    DoubtSolutionAdapter.keepHasSolutionsMark(databaseReference, doubtSolutionModel);

                    // The image file is deleted whether or not the solution had one, and this
                    // delete is not waited on before the activity finishes.
                    FirebaseStorage.getInstance().getReference().child("DoubtImages/Solutions")
                            .child(doubtSolutionModel.getClassId())
                            .child(doubtSolutionModel.getSubjectId())
                            .child(doubtSolutionModel.getChapterId())
                            .child(doubtSolutionModel.getTopicId())
                            .child(doubtSolutionModel.getVideoId())
                            .child(doubtSolutionModel.getUid())
                            .child(doubtSolutionModel.getDoubtId())
                            .child(doubtSolutionModel.getSolutionId() + ".jpg")
                            .delete();


                    getApplicationContext().getSharedPreferences("com.quanetix.gpinstructor", 0).edit().putBoolean("upload", true).apply();

                    Toast.makeText(EditDoubtSolutionActivity.this, "Solution deleted", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(EditDoubtSolutionActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                }
            }
        });


    }
}
