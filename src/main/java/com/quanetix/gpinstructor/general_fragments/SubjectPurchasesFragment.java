/*
 * Shows one month's purchase records for a subject in a list, read from the Firebase Realtime
 * Database in key-ordered pages of up to ten. The arguments supply the subject, year and month
 * that make up the database path. loadPosts puts the first page straight into the displayed list
 * and records the key of its tenth child. When the adapter reports that the bottom was reached,
 * loadMore adds a null loading row and starts loadMorePosts, which stages the next page;
 * appendPage then swaps that row for the page. The flags hasNext and isLastItem and the counter
 * itemPos decide whether another page is requested.
 */
package com.quanetix.gpinstructor.general_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.adapters.PurchaseAdapter;
import com.quanetix.gpinstructor.interfaces.OnBottomReachListener;
import com.quanetix.gpinstructor.models.PurchaseModel;
import com.quanetix.gpinstructor.models.SubjectModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class SubjectPurchasesFragment extends Fragment {

    private DatabaseReference databaseReference;
    private PurchaseAdapter purchaseAdapter;
    private SubjectModel subjectModel;
    private String year, month;

    /**
     * Backs the adapter. While a page is loading, its last entry is the null row that loadMore
     * adds and appendPage removes.
     */
    private final List<PurchaseModel> modelArrayList = new ArrayList<>();
    /**
     * Collects the next page until the step that loadMore sets appends it to the displayed list.
     */
    private final List<PurchaseModel> shortPurchaseList = new ArrayList<>();

    /**
     * mLastKey and mPreviousKey hold the key of the tenth child of the latest full page, so the
     * next query starts at it and then skips it. postKey is the key of the child being read.
     */
    private String mLastKey, mPreviousKey, postKey;
    /**
     * Counts the children read by the current query, null records included, and is compared with
     * TOTAL_ITEMS_TO_LOAD to detect a full page. It must be set back to zero before each further
     * page.
     */
    private int itemPos = 0;
    /**
     * isLastItem is true only when the latest page ended on a valid tenth child. hasNext allows
     * the next request: a full first page or each appended page sets it, and it is cleared while a
     * request runs.
     */
    private boolean isLastItem = true, hasNext = false;
    /**
     * Appends the staged page. loadMore sets it, and the page query runs it once it has answered.
     */
    private Runnable appendPage;
    private static final int TOTAL_ITEMS_TO_LOAD = 10;
    /**
     * Ids already shown, so a purchase returned by more than one query appears only once.
     */
    private final ArrayList<String> purchaseIdArrayList = new ArrayList<>();

    public SubjectPurchasesFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_subject_purchases, container, false);

        // Defining the views
        RecyclerView recyclerView = rootView.findViewById(R.id.subject_home_rec_view_id);


        // Defining database reference
        databaseReference = FirebaseDatabase.getInstance().getReference();

        // Getting subject model
        subjectModel = (SubjectModel) getArguments().getSerializable("subjectModel");

        // Getting the year
        year = getArguments().getString("year");

        // Getting the month
        month = getArguments().getString("month");

        // Initializing purchase adapter
        purchaseAdapter = new PurchaseAdapter(getActivity(), modelArrayList);

        // Defining the database reference
        databaseReference = FirebaseDatabase.getInstance().getReference();

        if (getActivity() != null) {
            // Defining the recycler view adapters
            recyclerView.setHasFixedSize(false);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(purchaseAdapter);


            // A page is requested only when the last page was full and no request is running.
            // hasNext is cleared at once, so further bottom events start no second query until
            // appendPage sets it again.
            purchaseAdapter.setOnBottomReachListener(position -> {
                if (isLastItem) {
                    itemPos = 0;
                    if (hasNext) {
                        loadMore();
                        hasNext = false;
                    }
                }
            });

            // A non-null mLastKey means this instance already loaded pages, so the list it holds
            // is reused rather than queried again.
            if (mLastKey != null) {
                itemPos = 0;
            } else {
                loadPosts();
            }

            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    purchaseAdapter.notifyDataSetChanged();
                }
            });
        }

        return rootView;
    }


    private void loadMore() {
        // oldIndex - 1 is the index of this null row, which appendPage removes. For example, with
        // 10 items shown the null goes to index 10 and oldIndex is 11.
        modelArrayList.add(null);
        int oldIndex = modelArrayList.size();

        shortPurchaseList.clear();
        // The query's callbacks run appendPage, so the lambda assigned below must be in place
        // before they fire.
        loadMorePosts();

        // Once the query has answered, whatever shortPurchaseList holds is appended.
        appendPage = () -> {
            // Removing loading item
            modelArrayList.remove(oldIndex - 1);
            purchaseAdapter.notifyItemRemoved(oldIndex - 1);

            // Load more data & add in list
            modelArrayList.addAll(shortPurchaseList);
            purchaseAdapter.notifyDataSetChanged();
            // Paging is enabled again, but after a short page isLastItem is false, so the bottom
            // listener still requests nothing.
            hasNext = true;
        };
    }

    private void loadMorePosts() {

        // startAt is inclusive, so the previous tenth child comes back first. For example, if page
        // one ends at key k10, this returns k10 to k19; k10 is skipped, nine purchases are staged,
        // and k19 becomes the next start.
        Query valueEventQuery = databaseReference.child("Data").child("Purchases").child("Subject")
                .child("Purchases").child(subjectModel.getClassId()).child(subjectModel.getSubjectId())
                .child(year).child(month)
                .orderByKey().startAt(mLastKey).limitToFirst(TOTAL_ITEMS_TO_LOAD);

        valueEventQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot data : snapshot.getChildren()) {
                        itemPos++;
                        final PurchaseModel purchaseModel = data.getValue(PurchaseModel.class);

                        if (purchaseModel != null) {
                            // Records with no id are dropped, but itemPos has already counted
                            // them.
                            if (purchaseModel.getId() == null) {
                                continue;
                            }
                            // mPreviousKey is non-null here, because loadMore runs only after
                            // hasNext is set, and loadPosts sets hasNext together with
                            // mPreviousKey.
                            postKey = data.getKey();

                            // Skipping the item already loaded as the last one of the previous page
                            if (!mPreviousKey.equals(postKey)) {
                                if (!purchaseIdArrayList.contains(purchaseModel.getId())) {
                                    purchaseIdArrayList.add(purchaseModel.getId());
                                    shortPurchaseList.add(purchaseModel);
                                }
                            }

                            // itemPos reaches 10 only on the tenth child of a full page. Every
                            // earlier valid child sets isLastItem to false.
                            if (itemPos == TOTAL_ITEMS_TO_LOAD) {
                                mLastKey = data.getKey();
                                mPreviousKey = data.getKey();
                                isLastItem = true;
                            } else {
                                isLastItem = false;
                            }
                        }
                    }
                }
                // Runs whether or not the snapshot exists, so the loading row is removed either
                // way.
                appendPage.run();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On failure, the empty staged page is appended and hasNext is restored.
                // isLastItem keeps its true value, so the next bottom event retries from the same
                // mLastKey.
                appendPage.run();
            }
        });

    }


    private void loadPosts() {
        // The first page has no start key. isLastItem is not touched here and keeps its initial
        // true value.
        Query valueEventQuery = databaseReference.child("Data").child("Purchases").child("Subject")
                .child("Purchases").child(subjectModel.getClassId()).child(subjectModel.getSubjectId())
                .child(year).child(month)
                .orderByKey().limitToFirst(TOTAL_ITEMS_TO_LOAD);

        valueEventQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot data : snapshot.getChildren()) {
                        itemPos++;
                        final PurchaseModel purchaseModel = data.getValue(PurchaseModel.class);

                        if (purchaseModel != null) {

                            if (purchaseModel.getId() == null) {
                                continue;
                            }
                            // A full first page records its tenth key as the next start. A shorter
                            // page leaves hasNext false, so no further page is ever requested.
                            if (itemPos == TOTAL_ITEMS_TO_LOAD) {
                                mLastKey = data.getKey();
                                mPreviousKey = data.getKey();
                                hasNext = true;
                            }

                            if (!purchaseIdArrayList.contains(purchaseModel.getId())) {
                                purchaseIdArrayList.add(purchaseModel.getId());
                                modelArrayList.add(purchaseModel);
                                purchaseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }

            // A failed first load leaves the list empty and hasNext false.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
