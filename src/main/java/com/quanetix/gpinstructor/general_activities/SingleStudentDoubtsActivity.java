/*
 * Shows one student's doubts for one subject, paged ten at a time from the Realtime Database and
 * ordered by orderKey. onCreate reads the student and subject models from the intent, puts the
 * student's name and phone in the toolbar, and calls loadPosts for the first page. When the
 * adapter reports that the bottom was reached after a full page, loadMore adds a null placeholder,
 * loadMorePosts queries from the saved cursor, and appendPage swaps the placeholder for the new
 * rows. These steps share itemPos, isLastItem, hasNext, the two cursor keys and postIdArrayList,
 * which keeps each doubt id in the list at most once.
 */
package com.quanetix.gpinstructor.general_activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.adapters.SingleStudentDoubtsAdapter;
import com.quanetix.gpinstructor.interfaces.OnBottomReachListener;
import com.quanetix.gpinstructor.models.DoubtModel;
import com.quanetix.gpinstructor.models.DoubtStudentModel;
import com.quanetix.gpinstructor.models.SubjectModel;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class SingleStudentDoubtsActivity extends AppCompatActivity {

    FirebaseUser mUser;
    private String postKey;

    /**
     * Page size: each query asks for at most this many children, and a page counts as full only
     * when itemPos reaches this value.
     */
    private static final int TOTAL_ITEMS_TO_LOAD = 10;
    /**
     * mLastKey is the orderKey of the tenth row of the last full page, as a string, and is the
     * startAt value for the next query; mPreviousKey is that row's database key, so the next page
     * can skip it when startAt returns it again.
     */
    private String mLastKey, mPreviousKey;

    private DatabaseReference databaseReference;

    private SingleStudentDoubtsAdapter doubtAdapter;

    private DoubtStudentModel doubtStudentModel;
    /**
     * doubtModelArrayList is the list the adapter shows; shortDoubtModelList holds one page
     * fetched by loadMorePosts until appendPage merges it.
     */
    private final List<DoubtModel> doubtModelArrayList = new ArrayList<>(), shortDoubtModelList = new ArrayList<>();
    private SubjectModel subjectModel;

    /**
     * itemPos counts children in the page being read; isLastItem is true after a full page, when
     * more rows may exist; hasNext must be true before another fetch may start.
     */
    private int itemPos = 0;
    private boolean isLastItem = true, hasNext = false;
    /**
     * Merges the staged page. loadMore sets it, and the page query runs it once it has answered.
     */
    private Runnable appendPage;

    /**
     * Doubt ids already shown, checked before each add so a row that arrives twice appears once.
     */
    private final ArrayList<String> postIdArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_student_doubts);

        RecyclerView doubtRecView = findViewById(R.id.single_student_doubt_rec_view_id);
        Toolbar toolbar = findViewById(R.id.single_student_doubt_toolbar_view_id);
        // Both extras are required, because the name, uid, class id and subject id are read from
        // them without null checks.
        doubtStudentModel = (DoubtStudentModel) getIntent().getSerializableExtra("doubtStudentModel");
        subjectModel = (SubjectModel) getIntent().getSerializableExtra("subjectModel");

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.appbar_two_view_layout, null);
        actionBar.setCustomView(customView);
        TextView nameTextView = customView.findViewById(R.id.appbar_two_top_view_id);
        final TextView phoneView = customView.findViewById(R.id.appbar_two_bottom_view_id);
        nameTextView.setText(doubtStudentModel.getName());

        // The display size in pixels is handed to the adapter.
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int width = point.x, height = point.y;

        mUser = FirebaseAuth.getInstance().getCurrentUser();

        doubtAdapter = new SingleStudentDoubtsAdapter(this, doubtModelArrayList, doubtStudentModel.getName());
        doubtAdapter.setScreenSize(width, height);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        doubtRecView.setHasFixedSize(false);
        doubtRecView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        doubtRecView.setLayoutManager(new LinearLayoutManager(this));
        doubtRecView.setAdapter(doubtAdapter);

        // Single read of the student's phone under MyAccount/<uid>/phone; if the node is missing
        // or the read is cancelled, the bottom toolbar line stays empty.
        databaseReference.child("MyAccount").child(doubtStudentModel.getUid()).child("phone").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String phone = snapshot.getValue(String.class);
                    phoneView.setText(phone);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        doubtAdapter.setOnBottomReachListener(new OnBottomReachListener() {
            @Override
            public void onBottomReached(int position) {

                // A fetch runs only if the previous page was full and no fetch is pending.
                // Clearing hasNext here stops repeated bottom events until the page merge sets
                // it again.
                if (isLastItem) {
                    itemPos = 0;
                    if (hasNext) {
                        loadMore();
                        hasNext = false;
                    }
                }

            }
        });

        // mLastKey is null for a freshly created activity, so the first page is always requested
        // here.
        if (mLastKey != null) {
            itemPos = 0;
        }
        else {
            loadPosts();
        }

        // Posted so the refresh runs after the RecyclerView has been attached and laid out.
        doubtRecView.post(new Runnable() {
            @Override
            public void run() {
                doubtAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Appends a null placeholder, starts the query, and merges its rows once the query has
     * answered.
     */
    private void loadMore() {
        // Placeholder entry at the end of the list while the next page is fetched
        doubtModelArrayList.add(null);
        // oldSize counts the placeholder, so oldSize - 1 is its index; with 10 rows shown, the
        // placeholder sits at 10 and oldSize is 11.
        final int oldSize = doubtModelArrayList.size();
        // Clear the staging list so appendPage adds only rows from this fetch.
        shortDoubtModelList.clear();
        loadMorePosts();
        // Assigned after the query starts, which works because the database callback arrives after
        // this method returns, so appendPage is set by the time it runs.
        appendPage = new Runnable() {
            @Override
            public void run() {
                doubtModelArrayList.remove(oldSize - 1);
                doubtAdapter.notifyItemRemoved(oldSize - 1);
                doubtModelArrayList.addAll(shortDoubtModelList);
                doubtAdapter.notifyDataSetChanged();
                // Allows the next fetch; whether it happens also depends on isLastItem, which this
                // page set.
                hasNext = true;
            }
        };
    }

    private void loadMorePosts() {

        DatabaseReference doubtRef = databaseReference.child("Data").child("Doubts").child("StudentWise").child(subjectModel.getClassId()).child(subjectModel.getSubjectId()).child(doubtStudentModel.getUid());
        // startAt is inclusive, so the first child returned is the row that ended the previous
        // page; with a limit of ten, that row plus up to nine new ones come back.
        Query query = doubtRef.orderByChild("orderKey").startAt(mLastKey).limitToFirst(TOTAL_ITEMS_TO_LOAD);

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.exists()) {

                    for (DataSnapshot data : snapshot.getChildren()) {
                        // Every child counts, including skipped or unreadable ones; the bottom
                        // listener reset itemPos to 0 before this fetch.
                        itemPos += 1;

                        final DoubtModel doubtModel = data.getValue(DoubtModel.class);

                        if (doubtModel != null && doubtModel.getDoubtId() != null) {

                            postKey = data.getKey();

                            // Skips the boundary row already shown at the end of the previous
                            // page.
                            if (!mPreviousKey.equals(postKey)) {

                                if (!postIdArrayList.contains(doubtModel.getDoubtId())) {

                                    postIdArrayList.add(doubtModel.getDoubtId());
                                    shortDoubtModelList.add(doubtModel);
                                    try {
                                        // Warms Glide's cache with the doubt image; any exception
                                        // is ignored so one failed load does not stop the loop.
                                        Glide.with(SingleStudentDoubtsActivity.this).load(doubtModel.getImageUrl()).preload();
                                    } catch (Exception ignored) {

                                    }
                                }

                            }

                            // The cursor advances only on the tenth child; a page with fewer
                            // children ends with isLastItem false, and the bottom listener then
                            // starts no more fetches.
                            if (itemPos == TOTAL_ITEMS_TO_LOAD) {
                                mLastKey = String.valueOf(doubtModel.getOrderKey());
                                mPreviousKey = data.getKey();
                                isLastItem = true;
                            }

                            else {
                                isLastItem = false;
                            }

                        }

                    }

                }
                // Runs whether or not any rows came back, so the placeholder is always removed;
                // the cancel path below does the same.
                appendPage.run();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                appendPage.run();
            }
        });
    }

    private void loadPosts() {

        DatabaseReference doubtRef = databaseReference.child("Data").child("Doubts").child("StudentWise").child(subjectModel.getClassId()).child(subjectModel.getSubjectId()).child(doubtStudentModel.getUid());
        // First page: no startAt, just the lowest ten orderKey values.
        Query query = doubtRef.orderByChild("orderKey").limitToFirst(TOTAL_ITEMS_TO_LOAD);

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.exists()) {

                    for (DataSnapshot data : snapshot.getChildren()) {
                        itemPos += 1;

                        final DoubtModel doubtModel = data.getValue(DoubtModel.class);

                        if (doubtModel != null && doubtModel.getDoubtId() != null) {

                            // Only a tenth readable child saves the cursor and sets hasNext; a
                            // first page of fewer than ten leaves hasNext false, so no further
                            // page is requested.
                            if (itemPos == TOTAL_ITEMS_TO_LOAD) {
                                mLastKey = String.valueOf(doubtModel.getOrderKey());
                                mPreviousKey = data.getKey();
                                hasNext = true;
                            }

                            if (!postIdArrayList.contains(doubtModel.getDoubtId())) {

                                postIdArrayList.add(doubtModel.getDoubtId());
                                doubtModelArrayList.add(doubtModel);
                                doubtAdapter.notifyDataSetChanged();
                                try {
                                    Glide.with(SingleStudentDoubtsActivity.this).load(doubtModel.getImageUrl()).preload();
                                } catch (Exception ignored) {

                                }
                            }

                        }

                    }

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A stored upload flag is removed before acting on it, so it is handled once, and this
        // screen is replaced by DoubtSolutionActivity with the same subject and student.
        SharedPreferences sharedPreferences = getSharedPreferences("com.quanetix.gpinstructor", MODE_PRIVATE);
        boolean upload = sharedPreferences.getBoolean("upload", false);
        if (upload) {
            sharedPreferences.edit().remove("upload").apply();
            Intent intent = new Intent(this, DoubtSolutionActivity.class);
            intent.putExtra("subjectModel", subjectModel);
            intent.putExtra("doubtStudentModel", doubtStudentModel);
            startActivity(intent);
            finish();
        }

    }

}
