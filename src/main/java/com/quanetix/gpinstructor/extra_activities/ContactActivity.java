/*
 * Shows the instructor contact details held in the realtime database under a fixed Others/Contact
 * child. The node is read once and mapped to a ContactModel, whose WhatsApp number, phone, email
 * and address fill four text views. No state lives outside onCreate, and the listener is never
 * removed because it fires only once.
 */
package com.quanetix.gpinstructor.extra_activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.models.ContactModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ContactActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        final TextView whatsAppNoTv = findViewById(R.id.contact_whats_app_no_view_id);
        final TextView phoneNoTv = findViewById(R.id.contact_phone_no_view_id);
        final TextView emailTv = findViewById(R.id.contact_email_view_id);
        final TextView addressTv = findViewById(R.id.contact_address_view_id);

        DatabaseReference instructorContactRef = FirebaseDatabase.getInstance()
                .getReference().child("Others/Contact/GyanPanda");
        // keepSynced(true) keeps a local copy of this node up to date, so the one-time read can be
        // answered from cache when the device is offline.
        instructorContactRef.keepSynced(true);
        instructorContactRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // If the node is missing or cannot be mapped to a ContactModel, the views keep
                // whatever text the layout gives them.
                if (dataSnapshot.exists()) {
                    ContactModel contactModel = dataSnapshot.getValue(ContactModel.class);
                    if (contactModel != null) {
                        whatsAppNoTv.setText(contactModel.getWhatsAppNo());
                        phoneNoTv.setText(contactModel.getPhone());
                        emailTv.setText(contactModel.getEmail());
                        addressTv.setText(contactModel.getAddress());
                    }
                }
            }

            // A failed or denied read is ignored, and the views stay as the layout left them.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
}
