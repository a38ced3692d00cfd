package com.quanetix.gpinstructor.general_activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.general_fragments.SalesDaysFragment;
import com.quanetix.gpinstructor.general_fragments.SubjectPurchasesFragment;

/**
 * One month's sales: the daily sales with the net earnings above, the purchases below. Both
 * fragments get this screen's "subjectModel", "year" and "month" extras as their arguments.
 */
public class MonthSalesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_sales);

        Toolbar toolbar = findViewById(R.id.month_sales_toolbar_id);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("month") + " " + getIntent().getStringExtra("year"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> finish());

        if (savedInstanceState == null) {
            SalesDaysFragment salesDaysFragment = new SalesDaysFragment();
            salesDaysFragment.setArguments(getIntent().getExtras());
            SubjectPurchasesFragment purchasesFragment = new SubjectPurchasesFragment();
            purchasesFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.month_sales_days_container_id, salesDaysFragment)
                    .add(R.id.month_sales_purchases_container_id, purchasesFragment)
                    .commit();
        }
    }
}
