package com.quanetix.gpinstructor.general_activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.extra_activities.ContactActivity;
import com.quanetix.gpinstructor.extra_activities.ManageAccountActivity;
import com.quanetix.gpinstructor.models.SubjectModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Lists the signed-in instructor's subjects from Instructors/Subjects/uid. Tapping a row opens
 * DoubtStudentsActivity for that subject. Without a signed-in user it goes to MainActivity.
 */
public class HomeActivity extends AppCompatActivity {
    private FirebaseRecyclerAdapter<SubjectModel, SubjectHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();
        if (mUser == null) {
            startActivity(new Intent(HomeActivity.this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_home);
        setSupportActionBar(findViewById(R.id.home_toolbar_id));

        RecyclerView subjectList = findViewById(R.id.home_rec_view_id);
        subjectList.setLayoutManager(new LinearLayoutManager(this));
        subjectList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        FirebaseRecyclerOptions<SubjectModel> options = new FirebaseRecyclerOptions.Builder<SubjectModel>()
                .setQuery(FirebaseDatabase.getInstance().getReference().child("Instructors")
                        .child("Subjects").child(mUser.getUid()), SubjectModel.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<SubjectModel, SubjectHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull SubjectHolder holder, int position, @NonNull SubjectModel model) {
                holder.subjectNameView.setText(model.getSubjectName());
                holder.itemView.setOnClickListener(view -> startActivity(new Intent(HomeActivity.this,
                        DoubtStudentsActivity.class).putExtra("subjectModel", model)));
            }

            @NonNull
            @Override
            public SubjectHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new SubjectHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.single_subject_layout, parent, false));
            }
        };

        subjectList.setAdapter(adapter);
        adapter.startListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list listens for as long as the screen lives.
        if (adapter != null) {
            adapter.stopListening();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.home_manage_account_btn_id:
                startActivity(new Intent(HomeActivity.this, ManageAccountActivity.class));
                return true;
            case R.id.home_contact_btn_id:
                startActivity(new Intent(HomeActivity.this, ContactActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    static class SubjectHolder extends RecyclerView.ViewHolder {

        final TextView subjectNameView;

        SubjectHolder(View itemView) {
            super(itemView);
            subjectNameView = itemView.findViewById(R.id.single_subject_name_view_id);
        }
    }
}
