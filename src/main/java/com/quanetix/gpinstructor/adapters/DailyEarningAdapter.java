/*
 * Shows one row per SalesDayModel in a RecyclerView. onCreateViewHolder inflates the sales-day
 * layout into a SalesDayHolder, which looks up its three text views once, and onBindViewHolder
 * fills them from the model at that position. The adapter keeps the list reference it was given,
 * so the caller must notify the adapter after changing that list.
 */
package com.quanetix.gpinstructor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.extra_java_classes.CustomFormatter;
import com.quanetix.gpinstructor.models.SalesDayModel;

import java.util.List;
import java.util.Locale;

public class DailyEarningAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<SalesDayModel> salesDayModelList;

    public DailyEarningAdapter(Context context, List<SalesDayModel> salesDayModelList) {
        this.salesDayModelList = salesDayModelList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_sales_day_layout, parent, false);
        return new SalesDayHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        populateSalesDayView((SalesDayHolder) holder, position);

    }

    /**
     * Writes the date line as "day, month year" from the model's three parts, then the sales total
     * and the transaction count.
     */
    private void populateSalesDayView(SalesDayHolder salesDayHolder, int position) {

        SalesDayModel salesDayModel = salesDayModelList.get(position);

        salesDayHolder.dayView.setText(String.format("%s, %s %s",salesDayModel.getDay(), salesDayModel.getMonth(),
                salesDayModel.getYear()));

        // The total is divided by 4.0 before it is turned into text for
        // CustomFormatter.getPriceText, so a total of 200 is passed as "50.0".
        salesDayHolder.totalSalesView.setText(CustomFormatter.getPriceText(String.valueOf(salesDayModel.getTotalSales().doubleValue()/4.0)));
        // Locale.US makes %d print Western digits whatever the device locale is.
        salesDayHolder.totalTransactionView.setText(String.format(Locale.US,"Total transactions: %d",salesDayModel.getTotalTransaction()));

    }




    @Override
    public int getItemCount() {
        return salesDayModelList.size();
    }

    /**
     * Both the item id and the view type are just the position. onCreateViewHolder ignores the
     * type and always inflates the same layout.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Holds the row's views so that findViewById runs once per created row rather than on each
     * bind.
     */
    static class SalesDayHolder extends RecyclerView.ViewHolder {

        final View mView;
        final TextView dayView;
        final TextView totalSalesView;
        final TextView totalTransactionView;

        SalesDayHolder(View mView) {
            super(mView);
            this.mView = mView;
            dayView = mView.findViewById(R.id.single_sales_day_view_id);
            totalSalesView = mView.findViewById(R.id.single_sales_day_wise_sales_view_id);
            totalTransactionView = mView.findViewById(R.id.single_sales_total_transaction_view_id);
        }
    }


}
