/*
 * Lists sales years read live from the database under Data/Purchases/Sales/Years, sorted by each
 * entry's orderKey child, and opens SalesMonthsActivity for the tapped year. onCreate sets up the
 * toolbar, builds a FirebaseRecyclerAdapter over that query and starts it listening, and onDestroy
 * stops it. Each row shows the child's key rather than a field of SalesYearModel. The subjectModel
 * from the launching intent is passed on unchanged, together with the chosen year.
 */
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
import com.quanetix.gpinstructor.models.SalesYearModel;
import com.quanetix.gpinstructor.models.SubjectModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

public class SalesYearsActivity extends AppCompatActivity {
    /**
     * Assigned and started in onCreate; onDestroy stops it, which ends the live updates.
     */
    private FirebaseRecyclerAdapter<SalesYearModel, SalesYearHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_years);

        RecyclerView mYearList = findViewById(R.id.sales_years_recycler_view_id);
        Toolbar toolbar = findViewById(R.id.sales_years_toolbar_id);
        // Read once here and captured by the row click listener, which forwards it to the months
        // screen.
        SubjectModel subjectModel = (SubjectModel) getIntent().getSerializableExtra("subjectModel");

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        // The default title is hidden because the custom view inflated below carries the "Sales
        // Years" label.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        // The toolbar's up arrow closes this screen instead of navigating to a declared parent, so
        // the user returns to whichever screen started it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // A view set on the action bar has no parent to attach to while it is inflated, so null is
        // passed and the lint warning about that is silenced.
        @SuppressLint("InflateParams")
        View view = layoutInflater.inflate(R.layout.single_toolbar_view_layout, null);
        actionBar.setCustomView(view);

        TextView textView = view.findViewById(R.id.single_toolbar_view_id);
        textView.setText("Sales Years");

        mYearList.setLayoutManager(new LinearLayoutManager(this));
        mYearList.setHasFixedSize(false);
        mYearList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // The row label comes from the snapshot key, so the year nodes are keyed by year, while
        // orderKey only decides the order of the rows.
        Query query = FirebaseDatabase.getInstance().getReference()
                .child("Data").child("Purchases")
                .child("Sales").child("Years")
                .orderByChild("orderKey");

        FirebaseRecyclerOptions<SalesYearModel> options = new FirebaseRecyclerOptions.Builder<SalesYearModel>()
                .setQuery(query, SalesYearModel.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<SalesYearModel, SalesYearHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull SalesYearHolder holder, final int position, @NonNull SalesYearModel model) {
                // getRef(position) gives this row's database reference, and its key is the text
                // shown.
                holder.yearView.setText(getRef(position).getKey());

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is looked up again at click time through
                        // getAdapterPosition, because rows can move as live data arrives after
                        // binding, and the bound position could then point at another year.
                        startActivity(new Intent(SalesYearsActivity.this,
                                SalesMonthsActivity.class)
                                .putExtra("subjectModel", subjectModel)
                                .putExtra("year", getRef(holder.getAdapterPosition()).getKey()));
                    }
                });
            }

            @NonNull
            @Override
            public SalesYearHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.single_sales_year_layout, parent, false);

                return new SalesYearHolder(view);
            }
        };

        mYearList.setAdapter(adapter);
        adapter.startListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list listens for as long as the screen lives.
        adapter.stopListening();
    }

    /**
     * Keeps the row's root view for click handling and its year TextView, so binding does not have
     * to call findViewById again.
     */
    static class SalesYearHolder extends RecyclerView.ViewHolder {

        final View mView;
        final TextView yearView;

        SalesYearHolder(View itemView) {
            super(itemView);
            mView = itemView;
            yearView = mView.findViewById(R.id.single_sales_year_view_id);
        }
    }
}
