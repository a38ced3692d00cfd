/*
 * Account settings screen for the signed-in instructor. It shows the stored name and photo from
 * Instructors/Account/<uid> and the email from the auth user. Taps lead to the edit, about,
 * privacy and terms screens and to a confirmed log-out. With no signed-in user it goes straight to
 * MainActivity. Both the toolbar up arrow and Back open HomeActivity explicitly and finish this
 * screen.
 */
package com.quanetix.gpinstructor.extra_activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.general_activities.HomeActivity;
import com.quanetix.gpinstructor.general_activities.MainActivity;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

public class ManageAccountActivity extends AppCompatActivity {

    /**
     * Kept as a field because the asynchronous name read writes to it; the other views are final
     * locals captured by the listeners.
     */
    private TextView nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_account);
        nameView = findViewById(R.id.manage_account_user_name_tv_id);
        final TextView emailView = findViewById(R.id.manage_account_user_email_tv_id);
        TextView aboutView = findViewById(R.id.manage_account_about_tv_id);
        TextView privacyPolicyView = findViewById(R.id.manage_account_privacy_policy_tv_id);
        TextView termsView = findViewById(R.id.manage_account_terms_tv_id);
        TextView logOutView = findViewById(R.id.manage_account_log_out_tv_id);
        Toolbar accountSettingToolbar = findViewById(R.id.manage_account_toolbar_id);
        final CircleImageView profileView = findViewById(R.id.manage_account_user_profile_tv_id);
        setSupportActionBar(accountSettingToolbar);
        ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar was just given a toolbar, so getSupportActionBar returns that
        // toolbar's action bar and is not null here.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        // Up navigation starts HomeActivity directly and finishes, matching onBackPressed, rather
        // than relying on a declared parent activity.
        accountSettingToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ManageAccountActivity.this, HomeActivity.class));
                finish();
            }
        });

        final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        final FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();
        if (mUser != null) {
            // The name and photo URL are read as two separate children, each once. Either one can
            // arrive first, and each updates only its own view.
            databaseReference.child("Instructors").child("Account").
                    child(mUser.getUid()).child("name").
                    addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                nameView.setText(dataSnapshot.getValue(String.class));
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
            databaseReference.child("Instructors").child("Account").
                    child(mUser.getUid()).child("profileImageUrl").
                    addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // The URL may be "", as EditAccountActivity stores when there is
                                // no photo. Glide.with also throws if the activity has already
                                // been destroyed when the read returns. The catch absorbs both
                                // cases.
                                try {
                                    String url = dataSnapshot.getValue(String.class);
                                    Glide.with(ManageAccountActivity.this)
                                            .load(url)
                                            .into(profileView);
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });

            // The email comes from the auth account, not the database record, so
            // EditAccountActivity does not change it even though tapping it opens that screen.
            emailView.setText(mUser.getEmail());

            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent has no action, so EditAccountActivity sends the user on to
                    // HomeActivity after saving. This screen finishes so it is not left behind.
                    startActivity(new Intent(ManageAccountActivity.this, EditAccountActivity.class));
                    finish();
                }
            });

            emailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ManageAccountActivity.this, EditAccountActivity.class));
                    finish();
                }
            });

            profileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ManageAccountActivity.this, EditAccountActivity.class));
                    finish();
                }
            });

            aboutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // About, privacy and terms keep this screen on the back stack; the edit routes
                    // finish it.
                    startActivity(new Intent(ManageAccountActivity.this, AboutActivity.class));
                }
            });

            privacyPolicyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ManageAccountActivity.this, PrivacyPolicyActivity.class));
                }
            });

            termsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ManageAccountActivity.this, TermsConditionsActivity.class));
                }
            });

            logOutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ManageAccountActivity.this);
                    builder.setTitle("Are you sure?");
                    builder.setMessage("Do you want to log out?");
                    builder.setPositiveButton("Log out", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes this uid's entry under Tokens before signing out. The result
                            // is not awaited, so sign-out goes ahead even if the removal fails.
                            databaseReference.child("Tokens").child(mUser.getUid()).removeValue();
                            AuthUI.getInstance()
                                    .signOut(ManageAccountActivity.this)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // Only a successful sign-out leaves for MainActivity.
                                            // On failure the user stays signed in on this screen
                                            // with a toast.
                                            if (task.isSuccessful()) {
                                                startActivity(new Intent(ManageAccountActivity.this, MainActivity.class));
                                                finish();
                                            } else {
                                                Toast.makeText(ManageAccountActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }
                    });
                    // A null listener makes "no" simply close the dialog.
                    builder.setNegativeButton("no", null);
                    builder.setCancelable(true);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        } else {
            // Without a signed-in user none of the listeners are attached; the screen hands over
            // to MainActivity and closes.
            startActivity(new Intent(ManageAccountActivity.this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity; HomeActivity is then started explicitly so
        // Back never returns to a stale earlier screen.
        super.onBackPressed();
        startActivity(new Intent(ManageAccountActivity.this, HomeActivity.class));
        finish();
    }
}
