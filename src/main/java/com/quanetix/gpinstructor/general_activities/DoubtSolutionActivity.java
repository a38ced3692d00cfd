/*
 * Lists the solutions of one doubt, passed in the "doubtModel" extra, from the Realtime Database
 * ordered by "time", in pages of TOTAL_ITEMS_TO_LOAD. loadPosts fills the adapter list with the
 * first page. When the adapter reports the bottom, loadMore adds a null placeholder row and starts
 * loadMorePosts, which stages the next page from mLastKey. The appendPage runnable then removes
 * the placeholder and merges the page. Paging state lives in mLastKey, mPreviousKey, itemPos,
 * isLastItem and hasNext, and solutionIdArrayList stops rows from repeating. onResume relaunches
 * the screen after CreateDoubtSolutionActivity reports a successful publish.
 */
package com.quanetix.gpinstructor.general_activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.adapters.DoubtSolutionAdapter;
import com.quanetix.gpinstructor.interfaces.OnBottomReachListener;
import com.quanetix.gpinstructor.models.DoubtModel;
import com.quanetix.gpinstructor.models.DoubtSolutionModel;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class DoubtSolutionActivity extends AppCompatActivity {

    private DatabaseReference databaseReference;
    private DoubtSolutionAdapter solutionAdapter;
    /**
     * The adapter reads this list directly. While a page loads it ends with a null placeholder
     * row.
     */
    private final List<DoubtSolutionModel> solutionModelArrayList = new ArrayList<>();
    /**
     * Staging list for the next page. It is merged into the adapter list by loadMore's appendPage
     * runnable.
     */
    private final List<DoubtSolutionModel> shortDoubtSolutionList = new ArrayList<>();
    /**
     * Page size, and also the itemPos value at which a page counts as full.
     */
    private static final int TOTAL_ITEMS_TO_LOAD = 10;
    /**
     * Time of the last row of the latest full page, used as startAt for the next query. startAt is
     * inclusive, so that row returns again, and mPreviousKey holds its key to drop it.
     */
    private Long mLastKey;
    private String mPreviousKey,postKey;
    private DoubtModel doubtModel;
    FirebaseUser mUser;
    /**
     * Counts rows seen in the current query and is reset to 0 before each load-more, so reaching
     * TOTAL_ITEMS_TO_LOAD means the page was full.
     */
    private int itemPos=0;
    /**
     * isLastItem means the latest page was full, so more rows may exist. hasNext means no load is
     * pending and another may start.
     */
    private boolean isLastItem =true,hasNext = false;
    /**
     * Merges the staged page. loadMore sets it, and the page query runs it once it has answered.
     */
    private Runnable appendPage;

    /**
     * Ids already shown. Duplicates are possible because startAt repeats the boundary row and
     * several rows can share a time.
     */
    private final ArrayList<String> solutionIdArrayList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doubt_solution);

        RecyclerView recyclerView = findViewById(R.id.doubt_sol_rec_view_id);
        Button createDoubtSolBtn = findViewById(R.id.doubt_sol_create_doubt_sol_btn_id);

        Toolbar toolbar = findViewById(R.id.doubt_sol_toolbar_id);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);//we are enabling custom toolbar
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        @SuppressLint("InflateParams")
        View actionBarView = ((LayoutInflater)
                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.single_toolbar_view_layout,null);
        actionBar.setCustomView(actionBarView);
        TextView title = actionBarView.findViewById(R.id.single_toolbar_view_id);
        title.setText(R.string.solution);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);//Getting devices screen size; in PX.
        int screenWidth = size.x;
        int screenHeight = size.y;

        doubtModel = (DoubtModel) getIntent().getSerializableExtra("doubtModel");

        mUser = FirebaseAuth.getInstance().getCurrentUser();


        solutionAdapter = new DoubtSolutionAdapter(this,solutionModelArrayList,doubtModel);
        // The adapter receives the screen size in pixels.
        solutionAdapter.setScreenSize(screenWidth,screenHeight);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(solutionAdapter);


        solutionAdapter.setOnBottomReachListener(new OnBottomReachListener() {
            @Override
            public void onBottomReached(int position) {
                // More is loaded only after a full page and with no load pending. hasNext stays
                // false until the page merge re-arms it.
                if (isLastItem){
                    itemPos=0;
                    if(hasNext) {
                        loadMore();
                        hasNext = false;
                    }
                }

            }
        });
        // A new instance has no boundary yet because only the query callbacks set mLastKey, so the
        // first page is fetched here.
        if (mLastKey != null){
            itemPos=0;
        }
        else{
            loadPosts();
        }

        createDoubtSolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The doubt is passed along so the new solution is written under the same path
                // this screen reads.
                startActivity(new Intent(DoubtSolutionActivity.this,CreateDoubtSolutionActivity.class).
                        putExtra("doubtModel",doubtModel));
            }
        });

        // Posting defers the refresh until the RecyclerView is attached and laid out.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                solutionAdapter.notifyDataSetChanged();
            }
        });

    }
    private void loadMore(){
        // Placeholder row at the end. oldPostsSize is its index plus one, which appendPage uses to
        // remove it.
        solutionModelArrayList.add(null);
        final int oldPostsSize = solutionModelArrayList.size();
        shortDoubtSolutionList.clear();
        // The query answers asynchronously, after this method has returned and appendPage has been
        // assigned.
        loadMorePosts();
        // Merges the staging list once the query has answered, with every row of the page in it.
        appendPage = new Runnable() {
            @Override
            public void run() {

                    // With 10 rows plus the placeholder, oldPostsSize is 11 and index 10 is
                    // removed.
                    solutionModelArrayList.remove(oldPostsSize - 1);
                    solutionAdapter.notifyItemRemoved(oldPostsSize - 1);


                //Load the next data
                solutionModelArrayList.addAll(shortDoubtSolutionList);
                solutionAdapter.notifyDataSetChanged();

                // Re-arms loading. The next bottom reach only loads if isLastItem is still true,
                // meaning this page was full.
                hasNext = true;

            }
        };

    }

    private void loadMorePosts(){
        databaseReference.child("Data").child("Doubts").child("Solutions")
                .child(doubtModel.getClassId()).child(doubtModel.getSubjectId())
                .child(doubtModel.getChapterId()).child(doubtModel.getTopicId()).child(doubtModel.getVideoId())
                .child(doubtModel.getUid()).child(doubtModel.getDoubtId()).orderByChild("time")
                .startAt(mLastKey).limitToFirst(TOTAL_ITEMS_TO_LOAD).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()){
                        itemPos++;

                        DoubtSolutionModel solutionModel = snapshot.getValue(DoubtSolutionModel.class);
                        if (solutionModel != null) {
                            if(solutionModel.getSolutionId() != null) {
                                postKey = snapshot.getKey();

                                // Skips the repeated boundary row by key, and any solution id
                                // already listed.
                                if (!mPreviousKey.equals(postKey) && !solutionIdArrayList.contains(solutionModel.getSolutionId())){
                                    solutionIdArrayList.add(solutionModel.getSolutionId());

                                    shortDoubtSolutionList.add(solutionModel);

                                    try {
                                        //Preload the image
                                        Glide.with(DoubtSolutionActivity.this).load(solutionModel.getImageUrl()).preload();
                                    }catch (Exception ignored){}

                                }

                                // The 10th row marks a full page and becomes the next boundary. A
                                // shorter page leaves isLastItem false: with 4 rows itemPos ends
                                // at 4, and further bottom reaches stop loading.
                                if (itemPos == TOTAL_ITEMS_TO_LOAD){
                                    mLastKey = solutionModel.getTime();
                                    mPreviousKey = snapshot.getKey();
                                    isLastItem = true;
                                }else {
                                    isLastItem  = false;
                                }

                            }
                        }
                    }
                }
                // Runs on success and on cancel, so the placeholder is always removed and hasNext
                // is re-armed.
                appendPage.run();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                appendPage.run();
            }
        });
    }

    private void loadPosts(){
        databaseReference.child("Data").child("Doubts").child("Solutions")
                .child(doubtModel.getClassId()).child(doubtModel.getSubjectId())
                .child(doubtModel.getChapterId()).child(doubtModel.getTopicId()).child(doubtModel.getVideoId())
                .child(doubtModel.getUid()).child(doubtModel.getDoubtId())
                .orderByChild("time").limitToFirst(TOTAL_ITEMS_TO_LOAD)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                itemPos++;
                                DoubtSolutionModel solutionModel = snapshot.getValue(DoubtSolutionModel.class);

                                if (solutionModel != null) {
                                    if (solutionModel.getSolutionId() != null) {

                                        // Only a full first page sets the boundary and enables
                                        // hasNext. With fewer than 10 solutions no further page is
                                        // requested.
                                        if (itemPos == TOTAL_ITEMS_TO_LOAD) {
                                            mLastKey = solutionModel.getTime();
                                            mPreviousKey = snapshot.getKey();
                                            hasNext = true;
                                        }

                                        if (!solutionIdArrayList.contains(solutionModel.getSolutionId())) {
                                            solutionIdArrayList.add(solutionModel.getSolutionId());

                                            solutionModelArrayList.add(solutionModel);
                                            // The list is refreshed after each added row, not once
                                            // after the loop.
                                            solutionAdapter.notifyDataSetChanged();

                                            try {
                                                //Preload the image
                                                Glide.with(DoubtSolutionActivity.this).load(solutionModel.getImageUrl()).preload();
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                }


                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    @Override
    public void onResume(){
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("com.quanetix.gpinstructor",MODE_PRIVATE);
        // CreateDoubtSolutionActivity sets this flag after a successful publish. Removing it first
        // keeps the relaunch from repeating, and the new instance reloads from the first page.
        if (sharedPreferences.getBoolean("upload",false)){
            sharedPreferences.edit().remove("upload").apply();
            startActivity(new Intent(this,DoubtSolutionActivity.class).putExtra("doubtModel",doubtModel));
            finish();
        }
    }


}
