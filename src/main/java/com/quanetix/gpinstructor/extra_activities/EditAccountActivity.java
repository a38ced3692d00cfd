/*
 * Lets the signed-in instructor edit their name, district, state, phone and profile photo, and
 * saves them to Instructors/Account/<uid>. onCreate shows a blocking progress dialog and reads the
 * stored record. It fills the fields from that record and only then wires the Next button. A
 * picked photo goes through getImage, then CompressImage, then onImageCompressed, then
 * BackgroundBitmapToBytes, and finally onConversionFinished, which leaves the bytes in
 * mProfileImageBytes. On Next, the inputs are validated and kept in fields. If there are new
 * bytes, the photo is uploaded first and its download URL is used. Otherwise the stored URL, or an
 * empty string, goes straight to configureAccountInfo, which writes the record.
 */
package com.quanetix.gpinstructor.extra_activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.extra_fragments.SelectPhotoDialog;
import com.quanetix.gpinstructor.extra_java_classes.BackgroundBitmapToBytes;
import com.quanetix.gpinstructor.extra_java_classes.CompressImage;
import com.quanetix.gpinstructor.extra_java_classes.CreateOrderKey;
import com.quanetix.gpinstructor.general_activities.HomeActivity;
import com.quanetix.gpinstructor.interfaces.BitmapToByteConversionListener;
import com.quanetix.gpinstructor.interfaces.OnImageCompressionListener;
import com.quanetix.gpinstructor.interfaces.OnPhotoSelectedListener;
import com.quanetix.gpinstructor.models.AccountModel;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditAccountActivity extends AppCompatActivity implements
        BitmapToByteConversionListener, OnPhotoSelectedListener, OnImageCompressionListener {

    /**
     * Disabled while a save is running; every failure path below turns it back on.
     */
    private Button nextBtn;
    private CircleImageView profilePic;
    private EditText nameTx;
    private EditText stateTx;
    private EditText phoneTx;
    private EditText districtTx;
    /**
     * Points to the progress dialog most recently built by showProgress. A later call overwrites
     * it, so the previous dialog must be dismissed before showProgress is called again.
     */
    private AlertDialog alertDialog;
    private DatabaseReference databaseReference;
    private FirebaseUser mUser;
    /**
     * Set by the Next click after trimming and capitalisation. configureAccountInfo reads them
     * later, possibly only after an upload has finished.
     */
    private String district,state;
    private String name,phone;
    /**
     * Null until a picked photo has been compressed and converted. When it is non-null, a save
     * uploads it instead of reusing the stored URL.
     */
    private byte[] mProfileImageBytes;
    /**
     * Carries the size given to getImage across the compression step, because onImageCompressed
     * receives only the bitmap.
     */
    private double imageSizeKB;
    /**
     * Null for a plain explicit intent, as ManageAccountActivity sends. After a successful save,
     * null leads to HomeActivity and non-null just finishes.
     */
    private String intentActionString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account);

        nextBtn = findViewById(R.id.edit_info_main_next_btn_id);
        profilePic = findViewById(R.id.edit_info_main_profile_pic_id);
        stateTx = findViewById(R.id.edit_info_main_state_tx_id);
        phoneTx = findViewById(R.id.edit_info_main_phone_tx_id);
        nameTx = findViewById(R.id.edit_info_main_name_tx_id);
        districtTx = findViewById(R.id.edit_info_main_district_tx_id);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        // Needs a signed-in user: mUser is dereferenced below and in configureAccountInfo without
        // a null check.
        mUser = FirebaseAuth.getInstance().getCurrentUser();

        intentActionString = getIntent().getAction();

        // The auth display name is only the first value; the stored name replaces it if the record
        // has one.
        nameTx.setText(mUser.getDisplayName());

        profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectPhotoDialog().show(getSupportFragmentManager(),"Select Image");
            }
        });

        // The dialog cannot be cancelled, so input is blocked until the account read succeeds or
        // fails.
        showProgress();
        alertDialog.show();

        // The Next listener is attached only inside onDataChange, so a save cannot start before
        // the stored photo URL is known. If the read is cancelled, no listener is ever attached.
        databaseReference.child("Instructors").child("Account").child(mUser.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        alertDialog.dismiss();

                        // getValue yields null when the account node does not exist yet, such as
                        // for a first-time instructor. Each field then keeps its current text.
                        AccountModel accountModel = dataSnapshot.getValue(AccountModel.class);
                        if (accountModel != null && accountModel.getName()!= null){
                            nameTx.setText(accountModel.getName());
                        }
                        if (accountModel != null && accountModel.getDistrict()!= null){
                            districtTx.setText(accountModel.getDistrict());
                        }
                        if (accountModel != null && accountModel.getState() != null) {
                            stateTx.setText(accountModel.getState());
                        }
                        if (accountModel != null && accountModel.getPhone() != null) {
                            phoneTx.setText(accountModel.getPhone());
                        }
                        // Only a non-empty URL is loaded; configureAccountInfo stores "" when the
                        // instructor has no photo.
                        if (accountModel != null && accountModel.getProfileImageUrl() != null &&
                                !TextUtils.isEmpty(accountModel.getProfileImageUrl())) {
                            Glide.with(EditAccountActivity.this)
                                    .load(accountModel.getProfileImageUrl())
                                    .into(profilePic);
                        }

                        nextBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                name = nameTx.getText().toString().trim();
                                phone = phoneTx.getText().toString().trim();
                                // For example, "new DELHI" becomes "New Delhi" before both
                                // validation and storage.
                                district = capitalizeFirst(districtTx.getText().toString().trim());
                                state = capitalizeFirst(stateTx.getText().toString().trim());

                                // The checks run in this order: name, district present, district
                                // longer than 1 character, state present, phone present, then
                                // state longer than 1 character. The first failure shows its toast
                                // and stops. For example, state "a" with an empty phone reports
                                // the missing phone, not the short state.
                                if (!TextUtils.isEmpty(name)) {
                                    if (!TextUtils.isEmpty(district)) {
                                        if (district.length() > 1) {
                                            if (!TextUtils.isEmpty(state)) {
                                                if (!TextUtils.isEmpty(phone)) {
                                                    if (state.length() > 1) {
                                                        // Disabling the button stops a double tap from
                                                        // starting two uploads or writes.
                                                        nextBtn.setEnabled(false);
                                                        showProgress();
                                                        alertDialog.show();


                                                        // The photo is chosen in this order: newly converted
                                                        // bytes, then the URL already stored in the record,
                                                        // then "". accountModel is the value captured by the
                                                        // enclosing read callback.
                                                        if (mProfileImageBytes != null) {
                                                            uploadProfilePic();
                                                        } else if(accountModel!= null
                                                                && accountModel.getProfileImageUrl() != null) {
                                                            configureAccountInfo(accountModel.
                                                                    getProfileImageUrl());
                                                        }else{
                                                            configureAccountInfo("");
                                                        }

                                                    } else {
                                                        Toast.makeText(EditAccountActivity.this,
                                                                "State name is too short",
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                } else {
                                                    Toast.makeText(EditAccountActivity.this,
                                                            "Phone number required",
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(EditAccountActivity.this,
                                                        "Please enter your state",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(EditAccountActivity.this,
                                                    "District name is too short",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(EditAccountActivity.this,
                                                "Please enter your district",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(EditAccountActivity.this,
                                            "Please enter your name",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        alertDialog.dismiss();
                        Toast.makeText(EditAccountActivity.this,
                                "An error occurred",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Uploads mProfileImageBytes to ProfilePic/<uid>/<uid>.jpg, replacing any earlier upload at
     * that path. It then asks for the file's download URL and hands it to configureAccountInfo.
     */
    private void uploadProfilePic() {
        FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();
        final StorageReference fileStorage = FirebaseStorage.getInstance().getReference()
                .child("ProfilePic").child(mUser.getUid()).child(mUser.getUid() + ".jpg");
        UploadTask uploadTask = fileStorage.putBytes(mProfileImageBytes);
        uploadTask.continueWith(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>()
        {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) {
                return fileStorage.getDownloadUrl();
            }
        });
        // Uploading and fetching the URL are two requests. A failure in either dismisses the
        // dialog, re-enables Next and shows a toast, so the record is never written with a partial
        // result.
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                fileStorage.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        if (task.isSuccessful()) {
                            try {
                                // getResult and the write setup both run inside this try, so any
                                // exception falls into the same recovery as a failed task.
                                configureAccountInfo(task.getResult().toString());
                            } catch (Exception e) {
                                alertDialog.dismiss();
                                nextBtn.setEnabled(true);
                                Toast.makeText(EditAccountActivity.this,
                                        "An error occurred",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            alertDialog.dismiss();
                            nextBtn.setEnabled(true);
                            Toast.makeText(EditAccountActivity.this,
                                    "An error occurred",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                alertDialog.dismiss();
                nextBtn.setEnabled(true);
                Toast.makeText(EditAccountActivity.this,
                        "Fail to upload",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the complete account map and writes it with updateChildren under the single path
     * Instructors/Account/<uid>. That replaces the whole node, so any child missing from the map
     * is removed.
     */
    private void configureAccountInfo(String profileImage) {

        // Rechecks the values kept by the Next click. Here a failure marks the field with setError
        // rather than showing a toast.
        if (!TextUtils.isEmpty(name)) {

            if (!TextUtils.isEmpty(district)) {
                String orderKey = CreateOrderKey.getOrderKey(EditAccountActivity.this);

                HashMap<String, Object> map = new HashMap<>();
                map.put("name", name);
                map.put("district", district);
                map.put("state", state);
                map.put("phone", phone);
                map.put("uid", mUser.getUid());
                map.put("orderKey", orderKey);
                // An empty string means no photo; readers of the record treat it that way before
                // loading with Glide.
                map.put("profileImageUrl", profileImage);

                HashMap<String, Object> dataMap = new HashMap<>();
                dataMap.put("Instructors/Account/" + mUser.getUid(), map);
                databaseReference.updateChildren(dataMap)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    // The dialog is not dismissed on success because the activity
                                    // finishes either way. Without an action, HomeActivity is
                                    // opened first so the user lands there.
                                    if (intentActionString != null){
                                        EditAccountActivity.this.finish();
                                    }else {
                                        startActivity(
                                                new Intent(EditAccountActivity.this,
                                                        HomeActivity.class)
                                        );
                                        finish();
                                    }
                                } else {
                                    alertDialog.dismiss();
                                    nextBtn.setEnabled(true);
                                    Toast.makeText(
                                            EditAccountActivity.this,
                                            "An error occurred",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });

            } else {
                alertDialog.dismiss();
                nextBtn.setEnabled(true);
                districtTx.setError("District name required");
            }
        } else {
            alertDialog.dismiss();
            nextBtn.setEnabled(true);
            nameTx.setError("Name required");
        }

    }

    /**
     * The case-insensitive pattern matches each run of ASCII letters. The first letter of a run is
     * upper-cased and the rest lower-cased, and everything else is copied unchanged. For example,
     * "north-EAST  goa" becomes "North-East  Goa", "o'neil" becomes "O'Neil", and "" stays "".
     */
    private String capitalizeFirst(String name) {
        StringBuffer result = new StringBuffer();
        String regex = "([a-z])([a-z]*)";
        Matcher nameMatcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(name);
        while (nameMatcher.find()){
            nameMatcher.appendReplacement(result, nameMatcher.group(1).toUpperCase()
                    + nameMatcher.group(2).toLowerCase()
            );
        }
        return nameMatcher.appendTail(result).toString();
    }

    @Override
    public void getImage(String path, double imageSizeKB) {

        CompressImage compressImage = new CompressImage(this);
        this.imageSizeKB = imageSizeKB;
        compressImage.execute(path);

    }

    @Override
    public void onImageCompressed(Bitmap bitmap) {
        // Request code 0 marks the profile photo. The preview appears at once, but the bytes
        // arrive later. A save made before onConversionFinished runs still uses the stored URL.
        convertBitmapToBytes(bitmap,imageSizeKB,0);
        Glide.with(this)
                .load(bitmap)
                .into(profilePic);
    }

    private void convertBitmapToBytes(Bitmap bitmap, double kb, int requestCode) {
        BackgroundBitmapToBytes backgroundBitmapToBytes =
                new BackgroundBitmapToBytes(this, bitmap, kb, requestCode);
        try {

            // The cast fixes the varargs type of execute. A new task object is created on every
            // call, so it is never executed twice.
            backgroundBitmapToBytes.execute((Uri) null);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onConversionFinished(byte[] bytes, int requestCode) {
        // Only request code 0 is stored; other codes are ignored. Picking another photo replaces
        // the earlier bytes.
        if (requestCode == 0) {
            mProfileImageBytes = bytes;
        }
    }
    /**
     * Each call builds and shows a new non-cancellable dialog and stores it in alertDialog. The
     * caller then dismisses it on the matching result.
     */
    private void showProgress() {
        View view = View.inflate(EditAccountActivity.this, R.layout.
                progressbar_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(EditAccountActivity.
                this);
        builder.setView(view);
        builder.setCancelable(false);

        alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Back always leads to HomeActivity, even when the screen was opened with an action that would
     * otherwise just return to the caller.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(EditAccountActivity.this, HomeActivity.class));
        finish();
    }
}
