/*
 * Shows a form where the user writes a text solution for the doubt passed in the "doubtModel"
 * intent extra, optionally attaches an image, and publishes both to Firebase. The image path runs
 * SelectPhotoDialog → getImage → CompressImage → onImageCompressed → convertBitmapToBytes →
 * BackgroundBitmapToBytes → onConversionFinished. That last step stores the bytes and shows the
 * preview. Publishing needs text or an image and first shows a progress dialog. An image is then
 * uploaded to Storage and its download URL fetched before uploadData runs; a text-only solution
 * goes straight to uploadData. uploadData writes every database path in one updateChildren call,
 * then sets an "upload" flag in SharedPreferences and finishes. The fields mImageBytes,
 * imageWidth, imageHeight, solution and alertDialog carry state between these asynchronous steps.
 */
package com.quanetix.gpinstructor.general_activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.extra_fragments.SelectPhotoDialog;
import com.quanetix.gpinstructor.extra_java_classes.BackgroundBitmapToBytes;
import com.quanetix.gpinstructor.extra_java_classes.CompressImage;
import com.quanetix.gpinstructor.extra_java_classes.CreateOrderKey;
import com.quanetix.gpinstructor.interfaces.BitmapToByteConversionListener;
import com.quanetix.gpinstructor.interfaces.OnImageCompressionListener;
import com.quanetix.gpinstructor.interfaces.OnPhotoSelectedListener;
import com.quanetix.gpinstructor.models.DoubtModel;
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
import java.util.Map;

/**
 * The three listener interfaces are how the photo dialog, the compressor and the byte converter
 * call back into this activity, each step starting the next.
 */
public class CreateDoubtSolutionActivity extends AppCompatActivity implements BitmapToByteConversionListener,
        OnPhotoSelectedListener, OnImageCompressionListener {

    private Button publishBtn;
    private EditText solutionTx;
    private ImageView imageView;
    /**
     * A non-null value means an image is attached; the publish click and the add/remove button
     * both depend on this.
     */
    private byte[] mImageBytes;
    private Button addImageBtn;
    /**
     * showProgress replaces this with a new dialog on each publish, and the upload and write
     * callbacks dismiss it when they end.
     */
    private AlertDialog alertDialog;
    private DatabaseReference databaseReference;

    private DoubtModel doubtModel;
    private int imageWidth,imageHeight;
    /**
     * Held between getImage and onImageCompressed, because the compression callback only returns
     * the bitmap.
     */
    private double imageSizeKB;
    /**
     * Set by the publish click and read later by uploadData, which may run only after the image
     * upload has finished.
     */
    private String solution;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_doubt_solution);

        publishBtn = findViewById(R.id.create_doubt_sol_publish_btn_id);
        imageView = findViewById(R.id.create_doubt_sol_image_view_id);
        solutionTx = findViewById(R.id.create_doubt_sol_tx_id);
        addImageBtn = findViewById(R.id.create_doubt_sol_add_image_btn_id);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        // The doubt's ids in this model build both the Storage path and every database path
        // written on publish.
        doubtModel = (DoubtModel) getIntent().getSerializableExtra("doubtModel");

        addImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's label doubles as state: it reads "add image" when nothing is
                // attached and "remove image" after onConversionFinished stores bytes.
                if (addImageBtn.getText().equals(getString(R.string.add_image))){
                    SelectPhotoDialog dialog = new SelectPhotoDialog();
                    dialog.show(getSupportFragmentManager(),"Select Image");
                }else {
                    // Clearing the bytes is what makes publish skip the image upload. The width
                    // and height go back to 0 with them.
                    mImageBytes = null;
                    imageWidth = 0;
                    imageHeight = 0;
                    imageView.setVisibility(View.GONE);
                    addImageBtn.setText(getString(R.string.add_image));
                }
            }
        });

        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes whitespace-only input count as empty, so it is rejected unless an
                // image is attached.
                solution = solutionTx.getText().toString().trim();

                if (TextUtils.isEmpty(solution) && mImageBytes == null){
                    Toast.makeText(CreateDoubtSolutionActivity.this, "Please provide solution", Toast.LENGTH_SHORT).show();
                }else {
                    // push().getKey() only generates a unique key on the client and writes
                    // nothing. The same key names the image file, the solution node and its
                    // solutionId field.
                    String randomKey = databaseReference.push().getKey();
                    showProgress();
                    alertDialog.show();
                    if (mImageBytes != null){
                        uploadImage(randomKey);
                    }else {
                        uploadData(randomKey,null);
                    }

                }


            }
        });

    }

    private void uploadImage(final String randomKey){
        // The Storage path mirrors the database path under Doubts/Solutions: class, subject,
        // chapter, topic, video, user, doubt, then "<randomKey>.jpg".
        final StorageReference storageReference = FirebaseStorage.getInstance().getReference()
                .child("DoubtImages").child("Solutions").child(doubtModel.getClassId()).child(doubtModel.getSubjectId())
                .child(doubtModel.getChapterId()).child(doubtModel.getTopicId()).child(doubtModel.getVideoId())
                .child(doubtModel.getUid()).child(doubtModel.getDoubtId()).child(randomKey +".jpg");

        UploadTask uploadTask =  storageReference.putBytes(mImageBytes);
        uploadTask.continueWith(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                return storageReference.getDownloadUrl();
            }
        });

        // The database write waits for the image to be stored and its download URL to resolve, so
        // a saved solution always carries a usable imageUrl.
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {
                storageReference.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        if (task.isSuccessful()){
                            try {
                                String imageUrl = task.getResult().toString();
                                // The URL string becomes the solution's imageUrl.
                                uploadData(randomKey,imageUrl);
                            }catch (Exception e){
                                alertDialog.dismiss();
                                Toast.makeText(CreateDoubtSolutionActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            alertDialog.dismiss();
                            publishBtn.setEnabled(true);
                            Toast.makeText(CreateDoubtSolutionActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                alertDialog.dismiss();
                Toast.makeText(CreateDoubtSolutionActivity.this, "Fail to create solution", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void uploadData(final String randomKey, final String downloadUrl){
        // The order key is stored on the solution and also copied onto doubtModel below, so both
        // records carry the same value.
        String orderKey = CreateOrderKey.getOrderKey(CreateDoubtSolutionActivity.this);

        final Map<String,Object> solutionMap = new HashMap<>();
        solutionMap.put("solution", solution);
        solutionMap.put("solutionId",randomKey);
        solutionMap.put("classId",doubtModel.getClassId());
        solutionMap.put("subjectId",doubtModel.getSubjectId());
        solutionMap.put("topicId",doubtModel.getTopicId());
        solutionMap.put("chapterId",doubtModel.getChapterId());
        solutionMap.put("doubtId",doubtModel.getDoubtId());
        solutionMap.put("videoId",doubtModel.getVideoId());
        solutionMap.put("orderKey",orderKey);
        // Null for a text-only solution, since publish passes null when no bytes are attached.
        solutionMap.put("imageUrl",downloadUrl);
        // Width and height come from convertBitmapToBytes. They are 0 if no image was picked on
        // this screen, or it was removed.
        solutionMap.put("imageHeight",imageHeight);
        solutionMap.put("imageWidth",imageWidth);
        solutionMap.put("uid",doubtModel.getUid());
        // ServerValue.TIMESTAMP is replaced by the server's time when written.
        // DoubtSolutionActivity orders and pages solutions by this "time" field.
        solutionMap.put("time", ServerValue.TIMESTAMP);
        solutionMap.put("from","teacher");

        HashMap<String, Object> map = new HashMap<>();
        // Keys are paths relative to the "Data" node used in updateChildren below. The solution
        // sits under the same id chain as the image, keyed by randomKey.
        map.put("Doubts/Solutions/"+ doubtModel.getClassId() + "/" + doubtModel.getSubjectId() + "/"
                + doubtModel.getChapterId() + "/" + doubtModel.getTopicId()  + "/" + doubtModel.getVideoId()
                + "/" + doubtModel.getUid() + "/" + doubtModel.getDoubtId() + "/" +
                randomKey, solutionMap);

        // Marks this doubt as having at least one solution.
        map.put("Doubts/HasSolutions/" + doubtModel.getClassId() + "/" + doubtModel.getSubjectId() + "/"
                + doubtModel.getChapterId() + "/" + doubtModel.getTopicId() + "/" + doubtModel.getVideoId()
                + "/" + doubtModel.getUid() + "/" + doubtModel.getDoubtId()
                ,true);

        // Stores the latest solution time under the doubt owner's uid.
        map.put("Doubts/Notifications/" + doubtModel.getUid(), ServerValue.TIMESTAMP);

        // The model is changed before it is put into the map, so both copies written below carry
        // the new order key and the solution flag.
        doubtModel.setOrderKey(orderKey);
        doubtModel.setSolutionExist(true);

        map.put("Doubts/DoubtReplies/"+ doubtModel.getUid() + "/" + doubtModel.getDoubtId(), doubtModel);
        map.put("Doubts/SubjectWise/"+ doubtModel.getClassId() + "/" + doubtModel.getSubjectId()+ "/" +
                doubtModel.getDoubtId(), doubtModel);


        // updateChildren applies all five paths in a single atomic write, so none are stored if
        // the write fails.
        databaseReference.child("Data").updateChildren(map)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        alertDialog.dismiss();
                        publishBtn.setEnabled(true);
                        if (task.isSuccessful()){
                            // DoubtSolutionActivity.onResume reads and removes this flag, then
                            // restarts so the new solution appears.
                            getApplicationContext().getSharedPreferences("com.quanetix.gpinstructor",0).
                                    edit().putBoolean("upload",true).apply();
                            Toast.makeText(CreateDoubtSolutionActivity.this, "Solution Published", Toast.LENGTH_SHORT).show();

                            finish();
                        }else {
                            Toast.makeText(CreateDoubtSolutionActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**Compresses the selected image**/
    @Override
    public void getImage(String imagePath, double imageSizeKB) {
        // CompressImage works in the background and reports its result through onImageCompressed
        // on this activity.
        CompressImage compressImage = new CompressImage(this);
        this.imageSizeKB = imageSizeKB;
        compressImage.execute(imagePath);
    }

    @Override
    public void onImageCompressed(Bitmap imageBitmap) {
        // Flag 0 tags the result as this screen's solution image; onConversionFinished acts only
        // on that flag.
        convertBitmapToBytes(imageBitmap, imageSizeKB,0);
    }

    /**Convert bitmap to binary data**/
    private void convertBitmapToBytes(Bitmap imageBitmap,double imageSizeInKB,int flag){
        // The conversion runs asynchronously, and any exception thrown while starting it is
        // ignored.
        BackgroundBitmapToBytes conversion = new BackgroundBitmapToBytes(this,imageBitmap,imageSizeInKB,flag);
        try {
            conversion.execute((Uri) null);
        }catch (Exception ignored){}

        // The size is taken from the compressed bitmap at once, while the bytes arrive later. Both
        // are uploaded together with the record.
        imageHeight = imageBitmap.getHeight();
        imageWidth = imageBitmap.getWidth();

    }

    /**Listener for the bitmap to binary conversion**/
    @Override
    public void onConversionFinished(byte[] compressBytes, int flag) {
        if (flag == 0) {
            mImageBytes = compressBytes;
            addImageBtn.setText(getString(R.string.remove_image));
            // Glide decodes the preview directly from the byte array, without a temporary file.
            Glide.with(this).load(mImageBytes).into(imageView);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void showProgress(){
        @SuppressLint("InflateParams") View view = View.inflate(this,R.layout.progressbar_layout,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // Not cancelable, so the user cannot dismiss the dialog while an upload or write is still
        // running.
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }


}
