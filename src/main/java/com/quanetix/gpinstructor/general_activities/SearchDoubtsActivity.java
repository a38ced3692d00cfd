/*
 * Shows the doubts of one class and subject, ordered by their time child and starting at a
 * timestamp from the intent, in pages of up to ten. loadPosts fetches the first page straight into
 * the adapter's list. When the adapter reports that the bottom was reached, loadMore adds a null
 * placeholder, loadMorePosts fetches the next page starting at the last seen time, and the
 * appendPage runnable swaps the placeholder for the new entries. mLastKey, mPreviousKey, itemPos,
 * isLastItem and hasNext carry paging state between these calls, and doubtIdArrayList keeps a
 * doubt id from being added twice.
 */
package com.quanetix.gpinstructor.general_activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.adapters.DoubtAdapter;
import com.quanetix.gpinstructor.interfaces.OnBottomReachListener;
import com.quanetix.gpinstructor.models.DoubtModel;
import com.quanetix.gpinstructor.models.SubjectModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class SearchDoubtsActivity extends AppCompatActivity {

    /**
     * Holds modelArrayList, so the screen updates by changing that list and then calling a notify
     * method.
     */
    private DoubtAdapter doubtAdapter;
    private DatabaseReference databaseReference;
    /**
     * Time value of the tenth child of the latest full page, used as the inclusive start of the
     * next page query.
     */
    private Long mLastKey;
    /**
     * Key of that same tenth child; because startAt is inclusive, the next page begins with this
     * child again, and this key is used to skip it.
     */
    private String mPreviousKey;
    private String postKey;
    private SubjectModel subjectModel;
    private long timestamp;
    private final List<DoubtModel> modelArrayList = new ArrayList<>();
    /**
     * Staging list for one page fetched by loadMorePosts; loadMore clears it before each fetch and
     * appendPage copies it into modelArrayList.
     */
    private final List<DoubtModel> shortDoubtList = new ArrayList<>();
    /**
     * Counts the children of the current page, including ones that do not parse into a usable
     * model; onBottomReached resets it to 0 before a new page is fetched.
     */
    private int itemPos = 0;
    /**
     * Starts true so that the first bottom reach can page; loadMorePosts sets it false for each
     * parsed child that is not the tenth, so a short page stops further paging.
     */
    private boolean isLastItem = true;
    /**
     * Becomes true only after the first page fills all ten slots with a parsed tenth child, and
     * again after each merge.
     */
    private boolean hasNext = false;
    /**
     * Merges the staged page. loadMore sets it, and the page query runs it once it has answered.
     */
    private Runnable appendPage;
    private final static int TOTAL_ITEMS_TO_LOAD = 10;
    /**
     * Ids already added, checked across all pages so the same doubt is not listed twice.
     */
    private final ArrayList<String> doubtIdArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_doubts);

        RecyclerView mDoubtList = findViewById(R.id.search_subject_doubt_rec_view_id);

        subjectModel = (SubjectModel) getIntent().getSerializableExtra("subjectModel");
        // Defaults to 0 when the extra is absent, so the first page then starts from a time of 0.
        timestamp = getIntent().getLongExtra("timestamp", 0);

        // The display size in pixels is handed to the adapter.
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int width = point.x;
        int height = point.y;

        doubtAdapter = new DoubtAdapter(this, modelArrayList);
        doubtAdapter.setScreenSize(width, height);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        mDoubtList.setHasFixedSize(false);
        mDoubtList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mDoubtList.setLayoutManager(new LinearLayoutManager(this));
        mDoubtList.setAdapter(doubtAdapter);

        doubtAdapter.setOnBottomReachListener(new OnBottomReachListener() {
            @Override
            public void onBottomReached(int position) {
                // Paging continues only after a full page and when no load is pending. Clearing
                // hasNext blocks repeat triggers until the page merge sets it again.
                if (isLastItem) {
                    itemPos = 0;

                    if (hasNext) {
                        loadMore();
                        hasNext = false;
                    }
                }
            }
        });


        // mLastKey is still null on a fresh onCreate, so the first page is requested through
        // loadPosts.
        if (mLastKey != null) {
            itemPos = 0;
        } else {
            loadPosts();
        }

        // post queues the refresh on the view's message queue, so it runs after onCreate has
        // returned.
        mDoubtList.post(new Runnable() {
            @Override
            public void run() {
                doubtAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadMore() {
        // Placeholder entry at the end of the list until the next page is merged in
        modelArrayList.add(null);
        // Counts the placeholder, so oldSize - 1 is its index: with 10 entries, the placeholder
        // sits at index 10 and oldSize is 11.
        final int oldSize = modelArrayList.size();
        shortDoubtList.clear();

        loadMorePosts();

        // The merge runs from the query callback, once the page has answered. It appends
        // whatever shortDoubtList holds at that moment.
        appendPage = new Runnable() {
            @Override
            public void run() {

                // Only the placeholder is removed; rows already shown keep their positions, and
                // the new page is appended after them.
                modelArrayList.remove(oldSize - 1);
                doubtAdapter.notifyItemRemoved(oldSize - 1);
                modelArrayList.addAll(shortDoubtList);
                doubtAdapter.notifyDataSetChanged();

                hasNext = true;
            }
        };
    }

    private void loadMorePosts() {
        // Same path and ordering as loadPosts, but this query starts from mLastKey instead of the
        // intent timestamp.
        databaseReference.child("Data").child("Doubts")
                .child("SubjectWise")
                .child(subjectModel.getClassId())
                .child(subjectModel.getSubjectId())
                .orderByChild("time")
                .startAt(mLastKey).limitToFirst(TOTAL_ITEMS_TO_LOAD)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                itemPos++;

                                final DoubtModel doubtModel = snapshot.getValue(DoubtModel.class);

                                if (doubtModel != null && doubtModel.getDoubtId() != null) {
                                    postKey = snapshot.getKey();

                                    // The first child repeats the previous page's last one because
                                    // startAt is inclusive, and mPreviousKey filters it out; the
                                    // id check also skips doubts seen on earlier pages. Of ten
                                    // children, at most nine are therefore new.
                                    if (!mPreviousKey.equals(postKey) && !doubtIdArrayList.contains(doubtModel.getDoubtId())) {
                                        doubtIdArrayList.add(doubtModel.getDoubtId());
                                        shortDoubtList.add(doubtModel);

                                        try {
                                            // Preloading fetches the image ahead of display; any
                                            // exception from Glide is ignored, so one bad URL does
                                            // not stop the page.
                                            Glide.with(SearchDoubtsActivity.this)
                                                    .load(doubtModel.getImageUrl())
                                                    .preload();
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    // Only a parsed tenth child moves the start point; a shorter
                                    // page leaves isLastItem false, and onBottomReached then no
                                    // longer loads.
                                    if (itemPos == TOTAL_ITEMS_TO_LOAD) {
                                        mLastKey = doubtModel.getTime();
                                        mPreviousKey = snapshot.getKey();

                                        isLastItem = true;
                                    } else {
                                        isLastItem = false;
                                    }
                                }
                            }
                        }
                        // The merge runs for an empty page as well as a failed query, so the
                        // placeholder is removed and hasNext is set again in both cases.
                        appendPage.run();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        appendPage.run();
                    }
                });
    }

    private void loadPosts() {
        databaseReference.child("Data").child("Doubts").child("SubjectWise")
                .child(subjectModel.getClassId())
                .child(subjectModel.getSubjectId())
                .orderByChild("time").startAt(timestamp)
                .limitToFirst(TOTAL_ITEMS_TO_LOAD)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                itemPos++;

                                final DoubtModel doubtModel = snapshot.getValue(DoubtModel.class);

                                if (doubtModel != null && doubtModel.getDoubtId() != null) {
                                    // A full first page is what enables paging: hasNext becomes
                                    // true only when the tenth child parses, so with fewer than
                                    // ten doubts onBottomReached never calls loadMore.
                                    if (itemPos == TOTAL_ITEMS_TO_LOAD) {
                                        mLastKey = doubtModel.getTime();
                                        mPreviousKey = snapshot.getKey();
                                        hasNext = true;
                                    }

                                    if (!doubtIdArrayList.contains(doubtModel.getDoubtId())) {
                                        doubtIdArrayList.add(doubtModel.getDoubtId());
                                        modelArrayList.add(doubtModel);
                                        // Each new doubt is added and announced straight away,
                                        // with one notify call per item, unlike later pages, which
                                        // are staged and merged together.
                                        doubtAdapter.notifyDataSetChanged();

                                        try {
                                            Glide.with(SearchDoubtsActivity.this)
                                                    .load(doubtModel.getImageUrl())
                                                    .preload();

                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The "upload" flag is read from app-private preferences and removed before it is acted
        // on, so the restart below happens once per flag.
        SharedPreferences preferences = getSharedPreferences("com.quanetix.gpinstructor",MODE_PRIVATE);

        if (preferences.getBoolean("upload",false)){
            preferences.edit().remove("upload").apply();

            // Relaunching with the same subject and timestamp and finishing this instance reloads
            // the list from the first page with fresh paging state.
            startActivity(new Intent(this,SearchDoubtsActivity.class)
                    .putExtra("subjectModel",subjectModel)
                    .putExtra("timestamp", timestamp));

            finish();
        }
    }
}
