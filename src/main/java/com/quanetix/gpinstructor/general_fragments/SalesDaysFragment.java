/*
 * Shows one month's daily sales rows for a subject and a running net-earnings total. onCreateView
 * reads year, month and subjectModel from the fragment arguments, resets the list and total, and
 * builds a query on the month's SalesCount node ordered by orderKey. loadSales reads it once, adds
 * each day's row to the adapter, and updates the total line after every row.
 */
package com.quanetix.gpinstructor.general_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.adapters.DailyEarningAdapter;
import com.quanetix.gpinstructor.extra_java_classes.CustomFormatter;
import com.quanetix.gpinstructor.models.SalesDayModel;
import com.quanetix.gpinstructor.models.SubjectModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class SalesDaysFragment extends Fragment {

    private TextView totalMonthSalesView;
    private Query query;
    private DailyEarningAdapter adapter;
    private final List<SalesDayModel> modelArrayList = new ArrayList<>();
    /**
     * Running sum of net earnings for the month, built up in loadSales.
     */
    private double totalSales = 0.0;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sales_days, container, false);

        RecyclerView salesRecyclerView = view.findViewById(R.id.sales_days_recycler_view_id);
        totalMonthSalesView = view.findViewById(R.id.sales_days_total_month_sales_view_id);

        String year = getArguments().getString("year");
        String month = getArguments().getString("month");
        SubjectModel subjectModel = (SubjectModel) getArguments().getSerializable("subjectModel");

        // A view recreated from the back stack reads the month again, from no rows and a zero total.
        modelArrayList.clear();
        totalSales = 0.0;
        // The adapter shares modelArrayList, so rows added in loadSales appear after the notify
        // call.
        adapter = new DailyEarningAdapter(getActivity(), modelArrayList);
        salesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        salesRecyclerView.setAdapter(adapter);
        salesRecyclerView.setHasFixedSize(false);
        salesRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        // Path is SalesCount/<classId>/<subjectId>/<year>/<month>, ordered by each day's orderKey;
        // year and month must be present in the arguments.
        query = FirebaseDatabase.getInstance().getReference().child("Data").child("Purchases").child("Subject").child("SalesCount").child(subjectModel.getClassId()).child(subjectModel.getSubjectId()).child(year).child(month).orderByChild("orderKey");
        loadSales();

        return view;
    }


    private void loadSales() {
        // A single read: sales written after it are not shown until the view is created again.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.exists()) {

                    for (DataSnapshot data : snapshot.getChildren()) {

                        SalesDayModel modelSales = data.getValue(SalesDayModel.class);
                        // Net earnings are a quarter of the total sales
                        totalSales += (modelSales.getTotalSales() / 4.0);
                        // Rewritten after every row so the text always shows the sum so far; for
                        // two days of 100 and 60 it shows the formatted value of 25.0, then 40.0.
                        totalMonthSalesView.setText(String.format("Your net earnings in this month: %s", CustomFormatter.getPriceText(String.valueOf(totalSales))));

                        if (modelSales != null) {
                            // Rows are appended in the order the query returns them, which follows
                            // orderKey.
                            modelArrayList.add(modelSales);
                            adapter.notifyDataSetChanged();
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
