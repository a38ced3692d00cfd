/*
 * Shows the students who posted doubts for one subject, which arrives in the "subjectModel" extra.
 * They are read from the Realtime Database ten at a time in orderKey order. onCreate builds the
 * toolbar and list and fetches the first page through loadPosts. When the adapter reports the
 * bottom, loadMore adds a null placeholder row and loadMorePosts fetches the next page from the
 * saved cursor. appendPage then swaps the placeholder for the collected rows. The callbacks share
 * the cursor (mLastKey, mPreviousKey), the per-page counter itemPos and the flags isLastItem and
 * hasNext, which together decide whether another page may be asked for; uidArrayList keeps each
 * student uid to one row across all pages, and the device's messaging token is saved for this
 * class and subject.
 */
package com.quanetix.gpinstructor.general_activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.adapters.StudentsAdapter;
import com.quanetix.gpinstructor.interfaces.OnBottomReachListener;
import com.quanetix.gpinstructor.models.DoubtStudentModel;
import com.quanetix.gpinstructor.models.SubjectModel;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public class DoubtStudentsActivity extends AppCompatActivity {
    /**
     * Read from the intent in onCreate; its class id, subject id and name shape every database
     * path and the toolbar title, and its getters are called without a null check.
     */
    private SubjectModel subjectModel;
    /**
     * Backing list handed to StudentsAdapter, so rows are added here and then announced through
     * notify calls; a null entry is the loading row while a page is being fetched.
     */
    private List<DoubtStudentModel> modelArrayList = new ArrayList<>();
    /**
     * Staging list for one loadMore page: cleared before the query and copied into modelArrayList
     * by appendPage.
     */
    private List<DoubtStudentModel> shortDoubtList = new ArrayList<>();

    private StudentsAdapter studentsAdapter;

    private DatabaseReference databaseReference;
    private FirebaseUser mUser;

    //pagination vars
    private int itemPos = 0;
    /**
     * mLastKey is the orderKey of the tenth child of the latest full page and becomes the startAt
     * value of the next query; mPreviousKey is that child's own key, used to drop it when startAt
     * returns it again; postKey holds the key of the child being read.
     */
    private String mLastKey,mPreviousKey,postKey;
    /**
     * isLastItem is true when the last valid child read was the tenth of its page; hasNext is true
     * when a next page may be requested. The bottom listener needs both before it loads, and it
     * also resets itemPos, the count of children seen in the current page.
     */
    private boolean isLastItem = true,hasNext = false;
    /**
     * Appends the staged page. loadMore sets it, and the page query runs it once it has answered.
     */
    private Runnable appendPage;
    /**
     * Page size for both queries; itemPos reaching this count is what moves the cursor.
     */
    private final static int TOTAL_ITEMS_TO_LOAD = 10;

    //for avoid repetition if there is similarity
    private ArrayList<String> uidArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doubt_students_activity);
        RecyclerView doubtRecView = findViewById(R.id.doubt_students_rec_view_id);
        Toolbar toolbar = findViewById(R.id.doubt_students_toolbar_id);
        // The cast expects the launching screen to have put a SubjectModel under "subjectModel".
        subjectModel = (SubjectModel) getIntent().getSerializableExtra("subjectModel");


        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        // The default title is hidden and a custom view carrying the subject name is shown in its
        // place.
        actionbar.setDisplayShowCustomEnabled(true);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.single_toolbar_view_layout, null);
        actionbar.setCustomView(v);
        TextView textViewTitle = v.findViewById(R.id.single_toolbar_view_id);
        textViewTitle.setText(subjectModel.getSubjectName());

        studentsAdapter = new StudentsAdapter(this,subjectModel,modelArrayList);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        mUser = FirebaseAuth.getInstance().getCurrentUser();

        doubtRecView.setHasFixedSize(false);
        doubtRecView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        doubtRecView.setLayoutManager(new LinearLayoutManager(this));
        doubtRecView.setAdapter(studentsAdapter);

        studentsAdapter.setOnBottomReachListener(new OnBottomReachListener() {
            @Override
            public void onBottomReached(int position) {
                // Resets the per-page counter before the next query. Clearing hasNext keeps
                // repeated bottom callbacks from starting another load until the page append
                // re-arms it.
                if (isLastItem) {
                    itemPos = 0;
                    if (hasNext) {
                        loadMore();
                        hasNext = false;
                    }
                }
            }
        });
        // On a new instance mLastKey is still null at this point, so the first page is requested
        // here.
        if (mLastKey != null) {
            itemPos = 0;
        } else {
            loadPosts();
        }


        // Queued on the view's message queue, so this refresh runs after onCreate has returned.
        doubtRecView.post(new Runnable() {
            @Override
            public void run() {
                studentsAdapter.notifyDataSetChanged();
            }
        });

        // The token is written only when a user is signed in, under
        // InstructorTokens/classId/subjectId/uid; setValue replaces any token stored at that path.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(
                new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        if (mUser != null) {
                            databaseReference.child("InstructorTokens").child(subjectModel.getClassId())
                                    .child(subjectModel.getSubjectId()).child(mUser.getUid())
                                    .setValue(token);
                        }
                    }
                });
    }

    /**
     * Starts the next page. Example: with 10 rows shown, the null placeholder makes the size 11,
     * so modelSize - 1 = 10 is the placeholder's index, which appendPage removes before appending
     * the page.
     */
    private void loadMore() {
        // null entry acts as the loading placeholder until the next page is appended
        modelArrayList.add(null);
        final int modelSize = modelArrayList.size();
        shortDoubtList.clear();
        loadMorePosts();
        // Once the query has answered, whatever loadMorePosts has put into shortDoubtList is
        // appended, and hasNext is re-armed.
        appendPage = new Runnable() {
            @Override
            public void run() {
                // The int argument selects List.remove(int), so the placeholder is removed by
                // position.
                modelArrayList.remove(modelSize - 1);
                studentsAdapter.notifyItemRemoved(modelSize - 1);
                modelArrayList.addAll(shortDoubtList);
                studentsAdapter.notifyDataSetChanged();
                hasNext = true;
            }
        };
    }

    /**
     * Reads the next page from mLastKey onward and stages new rows in shortDoubtList. Example: if
     * page one ended at child j, this query returns j plus up to nine children after it; j is
     * skipped by key, the rest are staged, and the tenth child returned becomes the next cursor.
     */
    private void loadMorePosts() {
        if(mUser!=null){

            Query query = databaseReference.child("Data").child("Doubts").child("Students")
                    .child(subjectModel.getClassId()).child(subjectModel.getSubjectId())
                    .orderByChild("orderKey").startAt(mLastKey).limitToFirst(TOTAL_ITEMS_TO_LOAD);

            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        for(DataSnapshot snap : dataSnapshot.getChildren()){
                            // Every child is counted, including ones that fail to decode, so the
                            // tenth position is counted by arrival and not by valid rows.
                            itemPos++;
                            DoubtStudentModel model = snap.getValue(DoubtStudentModel.class);

                            if(model!=null && model.getUid()!=null) {
                                postKey = snap.getKey();
                                // startAt includes the last item of the previous page, skip it
                                if (!mPreviousKey.equals(postKey)) {
                                    // A uid already shown, on an earlier page or earlier in this
                                    // one, is not added again, so a page can append fewer than
                                    // nine rows.
                                    if(!uidArrayList.contains(model.getUid())){
                                        uidArrayList.add(model.getUid());
                                        shortDoubtList.add(model);
                                    }
                                }

                                // Only the tenth child moves the cursor; on a short page
                                // isLastItem ends false, which keeps the bottom listener from
                                // asking for more.
                                if (itemPos == TOTAL_ITEMS_TO_LOAD) {
                                    mLastKey = model.getOrderKey();
                                    mPreviousKey = snap.getKey();
                                    isLastItem = true;
                                } else {
                                    isLastItem = false;
                                }
                            }
                        }
                    }
                    // Runs for an empty result too, so the placeholder is removed and hasNext
                    // re-armed whichever way the query answers.
                    appendPage.run();
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // On failure the placeholder is still removed and hasNext re-armed, with
                    // nothing appended.
                    appendPage.run();
                }
            });
        }
    }

    /**
     * Reads the first ten children by orderKey straight into the adapter's list. hasNext is armed
     * only when the tenth child decodes with a uid, because that child supplies the cursor for
     * loadMorePosts.
     */
    private void loadPosts() {

        if(mUser!=null){
            Query query = databaseReference.child("Data").child("Doubts").child("Students")
                    .child(subjectModel.getClassId()).child(subjectModel.getSubjectId())
                    .orderByChild("orderKey").limitToFirst(TOTAL_ITEMS_TO_LOAD);

            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {

                        for(DataSnapshot snap : dataSnapshot.getChildren()){
                            itemPos++;

                            DoubtStudentModel model = snap.getValue(DoubtStudentModel.class);
                            if(model!=null && model.getUid()!=null) {
                                if (itemPos == TOTAL_ITEMS_TO_LOAD) {
                                    mLastKey = model.getOrderKey();
                                    mPreviousKey = snap.getKey();
                                    hasNext = true;
                                }

                                // The first page keeps one row per uid, and the uid list carries
                                // over so later pages skip these students too.
                                if(!uidArrayList.contains(model.getUid())) {
                                    uidArrayList.add(model.getUid());
                                    modelArrayList.add(model);
                                    studentsAdapter.notifyDataSetChanged();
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
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning true makes the inflated menu appear in the toolbar.
        getMenuInflater().inflate(R.menu.subject_home_menu,menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // All three screens receive the same subjectModel extra.
        switch(item.getItemId()) {
            case R.id.subject_home_sales_and_earnings_btn_id:
                startActivity(new Intent(DoubtStudentsActivity.this,SalesYearsActivity.class)
                        .putExtra("subjectModel",subjectModel));
                return true;
            case R.id.subject_home_search_doubt_btn_id:
                startActivity(new Intent(DoubtStudentsActivity.this,SetDateActivity.class)
                        .putExtra("subjectModel",subjectModel));
                return true;
            case R.id.subject_home_earnings_btn_id:
                startActivity(new Intent(DoubtStudentsActivity.this,EarningActivity.class)
                        .putExtra("subjectModel",subjectModel));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
