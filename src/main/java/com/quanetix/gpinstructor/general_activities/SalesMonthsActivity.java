package com.quanetix.gpinstructor.general_activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.general_activities.SalesYearsActivity.SalesYearHolder;
import com.quanetix.gpinstructor.models.SalesMonthModel;
import com.quanetix.gpinstructor.models.SubjectModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

/**
 * Lists the month nodes of one year under Data/Purchases/Sales/Months, the way SalesYearsActivity
 * lists years. Tapping a row opens MonthSalesActivity for that month.
 */
public class SalesMonthsActivity extends AppCompatActivity {
    private FirebaseRecyclerAdapter<SalesMonthModel, SalesYearHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_years);

        RecyclerView mMonthList = findViewById(R.id.sales_years_recycler_view_id);
        Toolbar toolbar = findViewById(R.id.sales_years_toolbar_id);
        SubjectModel subjectModel = (SubjectModel) getIntent().getSerializableExtra("subjectModel");
        String year = getIntent().getStringExtra("year");

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        toolbar.setNavigationOnClickListener(view -> finish());

        @SuppressLint("InflateParams")
        View view = getLayoutInflater().inflate(R.layout.single_toolbar_view_layout, null);
        actionBar.setCustomView(view);
        ((TextView) view.findViewById(R.id.single_toolbar_view_id)).setText(year);

        mMonthList.setLayoutManager(new LinearLayoutManager(this));
        mMonthList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        Query query = FirebaseDatabase.getInstance().getReference()
                .child("Data").child("Purchases")
                .child("Sales").child("Months").child(year)
                .orderByChild("orderKey");

        FirebaseRecyclerOptions<SalesMonthModel> options = new FirebaseRecyclerOptions.Builder<SalesMonthModel>()
                .setQuery(query, SalesMonthModel.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<SalesMonthModel, SalesYearHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull SalesYearHolder holder, final int position, @NonNull SalesMonthModel model) {
                // As with years, the month shown and passed on is the node key.
                holder.yearView.setText(getRef(position).getKey());
                holder.mView.setOnClickListener(view -> startActivity(new Intent(SalesMonthsActivity.this,
                        MonthSalesActivity.class)
                        .putExtra("subjectModel", subjectModel)
                        .putExtra("year", year)
                        .putExtra("month", getRef(holder.getAdapterPosition()).getKey())));
            }

            @NonNull
            @Override
            public SalesYearHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new SalesYearHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.single_sales_year_layout, parent, false));
            }
        };

        mMonthList.setAdapter(adapter);
        adapter.startListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list listens for as long as the screen lives.
        adapter.stopListening();
    }
}
