/*
 * Displays one block of text stored in the realtime database at Others/<page node>/GPInstructor,
 * read once when the screen opens. getPageNode chooses the middle path segment and is protected,
 * so another screen can reuse this whole read-and-show flow by overriding only that method.
 */
package com.quanetix.gpinstructor.extra_activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.quanetix.gpinstructor.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        final TextView privacyView = findViewById(R.id.privacy_policy_view_id);

        DatabaseReference privacyRef = FirebaseDatabase.getInstance().getReference().
                child("Others").child(getPageNode()).child("GPInstructor");
        // Keeps a synced local copy of the node, so the text can still appear from cache without a
        // connection.
        privacyRef.keepSynced(true);
        privacyRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing node or a cancelled read leaves the text view as the layout defines
                // it.
                if (dataSnapshot.exists()){
                    String privacyPolicy = dataSnapshot.getValue(String.class);
                    privacyView.setText(privacyPolicy);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * The node under Others whose GPInstructor text this screen shows. AboutActivity and
     * TermsConditionsActivity show their own.
     */
    protected String getPageNode() {
        // An override changes only this segment. The "Others" parent and the trailing
        // "GPInstructor" child stay fixed in onCreate.
        return "PrivacyPolicy";
    }
}
