/*
 * Lists the students who have doubts in one subject, ten at a time, ordered by orderKey under
 * Data/Doubts/Students/<classId>/<subjectId>. onCreateView reads the subject from the fragment
 * arguments and calls loadPosts for the first page. When the adapter reports that the bottom was
 * reached after a full page, loadMore adds a null placeholder and starts loadMorePosts, and
 * appendPage later replaces the placeholder with the staged rows. Both queries run only when a
 * user is signed in. uidArrayList keeps each student uid in the list at most once.
 */
package com.quanetix.gpinstructor.general_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.adapters.StudentsAdapter;
import com.quanetix.gpinstructor.interfaces.OnBottomReachListener;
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

public class DoubtStudentsFragment extends Fragment {

    private FirebaseUser mUser;
    private String postKey;

    /**
     * Page size: each query asks for at most this many children, and a page counts as full only
     * when itemPos reaches it.
     */
    private static final int TOTAL_ITEMS_TO_LOAD = 10;
    /**
     * mLastKey is the orderKey of the tenth row of the last full page and is the startAt value for
     * the next query; mPreviousKey is that row's key, so the next page can drop it when startAt
     * returns it again.
     */
    private String mLastKey, mPreviousKey;

    private DatabaseReference databaseReference;

    private StudentsAdapter studentsAdapter;

    /**
     * modelArrayList backs the adapter; shortDoubtList holds one fetched page until appendPage
     * merges it.
     */
    private final List<DoubtStudentModel> modelArrayList = new ArrayList<>(), shortDoubtList = new ArrayList<>();
    private SubjectModel subjectModel;

    /**
     * itemPos counts children in the current page; isLastItem means the last page was full;
     * hasNext gates whether another fetch may start.
     */
    private int itemPos = 0;
    private boolean isLastItem = true, hasNext = false;
    /**
     * Merges the staged page. loadMore sets it, and the page query runs it once it has answered.
     */
    private Runnable appendPage;

    private final ArrayList<String> uidArrayList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_doubt_students, container, false);

        RecyclerView doubtStudentsRecView = view.findViewById(R.id.doubt_students_rec_view_id);

        mUser = FirebaseAuth.getInstance().getCurrentUser();

        // The subjectModel argument is required: its class and subject ids build every query path.
        subjectModel = (SubjectModel) getArguments().getSerializable("subjectModel");
        studentsAdapter = new StudentsAdapter(getActivity(), subjectModel, modelArrayList);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        doubtStudentsRecView.setHasFixedSize(false);
        doubtStudentsRecView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        doubtStudentsRecView.setLayoutManager(new LinearLayoutManager(getActivity()));
        doubtStudentsRecView.setAdapter(studentsAdapter);

        studentsAdapter.setOnBottomReachListener(new OnBottomReachListener() {
            @Override
            public void onBottomReached(int position) {

                // Clearing hasNext blocks further loads until the page merge in loadMore
                // restores it.
                if (isLastItem) {
                    // itemPos restarts so loadMorePosts can count this page from one.
                    itemPos = 0;
                    if (hasNext) {
                        loadMore();
                        hasNext = false;
                    }
                }

            }
        });

        // mLastKey is null when this fragment object first builds its view, so loadPosts runs
        // then.
        if (mLastKey != null) {
            itemPos = 0;
        }
        else {
            loadPosts();
        }

        // Posted to refresh once the list has been attached and laid out.
        doubtStudentsRecView.post(new Runnable() {
            @Override
            public void run() {
                studentsAdapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Shows a null placeholder, queries, and once the query has answered swaps the placeholder for
     * the rows gathered.
     */
    private void loadMore() {
        // Placeholder entry at the end of the list while the next page is fetched
        modelArrayList.add(null);
        // oldSize includes the placeholder, so oldSize - 1 is its index; with 10 students shown,
        // the placeholder is at 10.
        final int oldSize = modelArrayList.size();
        shortDoubtList.clear();
        loadMorePosts();
        // Set after the query starts; this works because the database callback arrives after
        // loadMore returns.
        appendPage = new Runnable() {
            @Override
            public void run() {
                modelArrayList.remove(oldSize - 1);
                studentsAdapter.notifyItemRemoved(oldSize - 1);
                modelArrayList.addAll(shortDoubtList);
                studentsAdapter.notifyDataSetChanged();
                hasNext = true;
            }
        };
    }

    private void loadMorePosts() {

        // With no signed-in user no query runs, so appendPage never runs, the placeholder stays
        // and hasNext stays false.
        if (mUser != null) {

            DatabaseReference doubtRef = databaseReference.child("Data").child("Doubts").child("Students").child(subjectModel.getClassId()).child(subjectModel.getSubjectId());
            // startAt is inclusive: the first child returned is the row that ended the previous
            // page, followed by up to nine new ones.
            Query query = doubtRef.orderByChild("orderKey").startAt(mLastKey).limitToFirst(TOTAL_ITEMS_TO_LOAD);

            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    if (snapshot.exists()) {

                        for (DataSnapshot data : snapshot.getChildren()) {
                            // Counts every child, including ones skipped below, toward the page
                            // size.
                            itemPos += 1;

                            DoubtStudentModel doubtStudentModel = data.getValue(DoubtStudentModel.class);

                            if (doubtStudentModel != null && doubtStudentModel.getUid() != null) {

                                postKey = data.getKey();

                                // Drops the boundary row already shown at the end of the previous
                                // page.
                                if (!mPreviousKey.equals(postKey)) {

                                    if (!uidArrayList.contains(doubtStudentModel.getUid())) {

                                        uidArrayList.add(doubtStudentModel.getUid());
                                        shortDoubtList.add(doubtStudentModel);
                                    }

                                }

                                // Only the tenth child moves the cursor; a shorter page leaves
                                // isLastItem false and paging stops.
                                if (itemPos == TOTAL_ITEMS_TO_LOAD) {
                                    mLastKey = doubtStudentModel.getOrderKey();
                                    mPreviousKey = data.getKey();
                                    isLastItem = true;
                                }

                                else {
                                    isLastItem = false;
                                }

                            }

                        }

                    }
                    // Runs on empty results and on cancel alike, so the placeholder is always
                    // swapped out after a query.
                    appendPage.run();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    appendPage.run();
                }
            });

        }

    }

    private void loadPosts() {

        if (mUser != null) {

            DatabaseReference doubtRef = databaseReference.child("Data").child("Doubts").child("Students").child(subjectModel.getClassId()).child(subjectModel.getSubjectId());
            Query query = doubtRef.orderByChild("orderKey").limitToFirst(TOTAL_ITEMS_TO_LOAD);

            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                    if (snapshot.exists()) {

                        for (DataSnapshot data : snapshot.getChildren()) {
                            itemPos += 1;

                            final DoubtStudentModel doubtStudentModel = data.getValue(DoubtStudentModel.class);

                            if (doubtStudentModel != null && doubtStudentModel.getUid() != null) {

                                // A tenth readable child saves the cursor and enables the next
                                // load; fewer than ten students means no further page is
                                // requested.
                                if (itemPos == TOTAL_ITEMS_TO_LOAD) {
                                    mLastKey = doubtStudentModel.getOrderKey();
                                    mPreviousKey = data.getKey();
                                    hasNext = true;
                                }

                                if (!uidArrayList.contains(doubtStudentModel.getUid())) {

                                    uidArrayList.add(doubtStudentModel.getUid());
                                    modelArrayList.add(doubtStudentModel);
                                    // The adapter is refreshed after each added student, not once
                                    // per page.
                                    studentsAdapter.notifyDataSetChanged();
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

    }

}
