/*
 * Lists an instructor's monthly earnings for one subject, read from the Realtime Database ten at a
 * time in orderKey order. Each page is read through a child listener that stays attached, so the
 * string fields firstCall and called act as gates that stop counting once ten children have
 * arrived. loadPosts adds the first page straight to the adapter's list. For later pages, loadMore
 * adds a null placeholder and loadMorePosts collects the next page into shortEarningList; a single
 * value event on the same query then runs appendPage, which swaps the placeholder for that page.
 * Earnings are kept unique by database key, and onDestroy detaches the child listeners.
 */
package com.quanetix.gpinstructor.general_activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.adapters.EarningAdapter;
import com.quanetix.gpinstructor.interfaces.OnBottomReachListener;
import com.quanetix.gpinstructor.models.EarningModel;
import com.quanetix.gpinstructor.models.SubjectModel;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class EarningActivity extends AppCompatActivity {
    /**
     * Read from the intent in onCreate; its subject id picks the earnings path and its name sets
     * the title.
     */
    private SubjectModel subjectModel;

    /**
     * Adapter's backing list; a null entry is the loading row while a page is being fetched.
     */
    private List<EarningModel> earningModelList = new ArrayList<>();
    /**
     * Staging list for one page, cleared in loadMore and appended to earningModelList by
     * appendPage.
     */
    private List<EarningModel> shortEarningList = new ArrayList<>();
    private EarningAdapter earningAdapter;

    //for firebase
    private DatabaseReference databaseReference;

    /**
     * Gates for the two child listeners. A non-null value means the listener still counts
     * children; it is set to null once ten have arrived, so children added to the query window
     * later are ignored.
     */
    private String firstCall,called;
    //pagination vars
    private String mLastKey,postKey,mPreviousKey;
    /**
     * Children seen in the current page, reset by the bottom listener. The tenth child sets
     * mLastKey to its orderKey, which is the next startAt, and mPreviousKey to its key, which is
     * dropped when that child is returned again.
     */
    private int itemPos = 0;
    /**
     * isLastItem means the last child read completed a full page; hasNext means a next page may be
     * asked for. The bottom listener needs both before it loads.
     */
    private boolean isLastItem = true,hasNext=false;
    /**
     * Appends the staged page. loadMore sets it, and the page's value event runs it once the
     * page's children are in.
     */
    private Runnable appendPage;
    /**
     * The child listeners stay attached while the screen is open, and are removed when it goes.
     */
    private Query firstQuery, pageQuery;
    private ChildEventListener firstListener, pageListener;
    /**
     * Page size for both queries; itemPos reaching it closes the gate and moves the cursor.
     */
    private final static int TOTAL_ITEMS_TO_LOAD = 10;


    /**
     * Keys of earnings already listed; duplicates are caught by database key across all pages.
     */
    private ArrayList<String> earningIdArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earning);

        RecyclerView revenueRecView = findViewById(R.id.revenue_rec_view_id);
        Toolbar toolbar = findViewById(R.id.revenue_toolbar_view_id);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        subjectModel = (SubjectModel) getIntent().getSerializableExtra("subjectModel");

        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        // The up arrow is shown, and its click listener below finishes the screen.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayShowCustomEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.single_toolbar_view_layout, null);
        actionbar.setCustomView(v);
        TextView textViewTitle = v.findViewById(R.id.single_toolbar_view_id);
        textViewTitle.setText(subjectModel.getSubjectName());

        earningAdapter = new EarningAdapter(earningModelList);

        revenueRecView.setHasFixedSize(false);
        revenueRecView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        revenueRecView.setLayoutManager(new LinearLayoutManager(this));
        revenueRecView.setAdapter(earningAdapter);

        earningAdapter.setOnBottomReachListener(new OnBottomReachListener() {
            @Override
            public void onBottomReached(int position) {
                // Resets the counter. Clearing hasNext blocks further loads until the page
                // append re-arms it.
                if (isLastItem) {
                    itemPos = 0;
                    if (hasNext) {
                        loadMore();
                        hasNext = false;
                    }
                }
            }
        });
        // On a new instance mLastKey is still null, so loadPosts runs here and sets firstQuery for
        // onDestroy.
        if (mLastKey != null) {
            itemPos = 0;
        } else {
            loadPosts();
        }

        // Queued on the view's message queue, so this refresh runs after onCreate has returned.
        revenueRecView.post(new Runnable() {
            @Override
            public void run() {
                earningAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Starts the next page. Example: with 10 rows shown, the placeholder makes oldSize 11 and sits
     * at index 10, which appendPage removes before adding the staged page.
     */
    private void loadMore() {
        // null entry acts as the loading placeholder until the next page is appended
        earningModelList.add(null);
        final int oldSize = earningModelList.size();
        shortEarningList.clear();
        loadMorePosts();
        // Once the page has answered, whatever loadMorePosts has collected is appended and hasNext
        // is re-armed.
        appendPage = new Runnable() {
            @Override
            public void run() {

                earningModelList.remove(oldSize - 1);
                earningAdapter.notifyItemRemoved(oldSize - 1);
                earningModelList.addAll(shortEarningList);
                earningAdapter.notifyDataSetChanged();
                hasNext = true;

            }
        };
    }

    /**
     * Fetches up to ten children from mLastKey onward. Example: if page one ended at child j, the
     * window holds j and up to nine children after it; j is dropped by key, the others are staged,
     * and the tenth becomes the next cursor.
     */
    private void loadMorePosts() {

        called = "called";

        //Query
        Query query = databaseReference.child("Earnings").child("Instructor/MonthlyEarnings")
                .child(subjectModel.getSubjectId()).orderByChild("orderKey")
                .startAt(mLastKey).limitToFirst(TOTAL_ITEMS_TO_LOAD);

        // A child listener stays attached and fires again for children that later enter the query
        // window. Clearing called makes it ignore everything after the tenth child. The previous
        // page's listener goes first, so setting called again does not wake it.
        if (pageListener != null) {
            pageQuery.removeEventListener(pageListener);
        }
        pageQuery = query;
        pageListener = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (called != null) {
                    // Every child is counted while the gate is open, whether or not it decodes.
                    itemPos++;

                    EarningModel model = dataSnapshot.getValue(EarningModel.class);

                    if(model!=null && dataSnapshot.getKey()!=null) {
                        postKey = dataSnapshot.getKey();
                        // startAt includes the last item of the previous page, skip it
                        if (!mPreviousKey.equals(postKey)) {
                            // Keys already listed by either listener are not added twice.
                            if(!earningIdArrayList.contains(dataSnapshot.getKey())){
                                earningIdArrayList.add(dataSnapshot.getKey());
                                shortEarningList.add(model);
                            }

                        }

                        if (itemPos == TOTAL_ITEMS_TO_LOAD) {

                            mLastKey = model.getOrderKey();
                            mPreviousKey = dataSnapshot.getKey();

                            // Once the gate is closed, a child that later enters this window is
                            // neither counted nor staged.
                            called = null;
                            isLastItem = true;
                        } else {
                            isLastItem = false;
                        }

                    }
                }
            }

            // Only additions are used, so edits, removals and moves of listed earnings do not
            // update the list.
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Value events come after the child events of the same data, so this runs once the page
        // is in.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                appendPage.run();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                appendPage.run();
            }
        });

    }

    /**
     * Adds the first page to earningModelList as the children arrive. The listener stays attached,
     * so when fewer than ten children exist firstCall stays set and earnings added later inside
     * the window are still appended as they arrive.
     */
    private void loadPosts() {
        firstCall = "done";

        //Query
        Query query = databaseReference.child("Earnings").child("Instructor/MonthlyEarnings")
                .child(subjectModel.getSubjectId()).orderByChild("orderKey").limitToFirst(TOTAL_ITEMS_TO_LOAD);
        firstQuery = query;
        firstListener = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (firstCall != null) {
                    itemPos++;
                    EarningModel model = dataSnapshot.getValue(EarningModel.class);
                    if(model!=null && dataSnapshot.getKey()!=null) {
                        // hasNext is armed only when the tenth child decodes, because that child
                        // supplies the cursor.
                        if (itemPos == TOTAL_ITEMS_TO_LOAD) {
                            mLastKey = model.getOrderKey();
                            mPreviousKey = dataSnapshot.getKey();
                            firstCall = null;
                            hasNext = true;
                        }
                        if(!earningIdArrayList.contains(dataSnapshot.getKey())){
                            earningIdArrayList.add(dataSnapshot.getKey());
                            earningModelList.add(model);
                            earningAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        firstQuery.removeEventListener(firstListener);
        if (pageListener != null) {
            pageQuery.removeEventListener(pageListener);
        }
    }
}
