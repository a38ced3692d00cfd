/*
 * Shows one row per earning entry and a spinner row wherever the list holds null. Binding formats
 * the total to two decimals and passes it to CustomFormatter, writes the transaction count, month
 * and year, and calls the bottom-reach listener when the row five from the end is bound so the
 * caller can append more entries.
 */
package com.quanetix.gpinstructor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.extra_java_classes.CustomFormatter;
import com.quanetix.gpinstructor.interfaces.OnBottomReachListener;
import com.quanetix.gpinstructor.models.EarningModel;

import java.util.List;
import java.util.Locale;

public class EarningAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids; a null list entry selects the progress layout, and any other entry selects
     * the earning layout.
     */
    private final static int
            EARNING_LAYOUT = 0,
            PROGRESS_LAYOUT = 1;

    /**
     * The caller's list; the adapter reads it and never changes it.
     */
    private final List<EarningModel> earningModels;

    public EarningAdapter(List<EarningModel> earningModels) {
        this.earningModels = earningModels;
    }

    private OnBottomReachListener onBottomReachListener;

    public void setOnBottomReachListener(OnBottomReachListener onBottomReachListener) {
        this.onBottomReachListener = onBottomReachListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case EARNING_LAYOUT:
                View earningView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.single_earning_layout, viewGroup, false);
                return new EarningHolder(earningView);
            case PROGRESS_LAYOUT:
                View progressView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.load_progress_layout, viewGroup, false);
                return new ProgressViewHolder(progressView);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {

        if (earningModels.get(position) == null)
            return PROGRESS_LAYOUT;

        return EARNING_LAYOUT;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        // Progress rows are left unbound; earning rows bind at the holder's current adapter
        // position.
        if (holder.getItemViewType() == EARNING_LAYOUT) {
            populateEarningView((EarningHolder) holder, holder.getAdapterPosition());
        }
    }

    private void populateEarningView(@NonNull EarningHolder holder, final int pos) {
        EarningModel earningModel = earningModels.get(pos);

        // Fires only for the row fifth from the end: with 30 entries, binding position 25 calls
        // the listener. Lists with fewer than five entries never trigger it.
        if (pos == earningModels.size() - 5) {
            onBottomReachListener.onBottomReached(pos);
        }

        // Locale.US fixes the decimal separator as a dot before CustomFormatter sees the text:
        // 1234.5 becomes "1234.50".
        holder.totalEarningView.setText("Earning: " + CustomFormatter.getPriceText(
                String.format(Locale.US, "%.2f", earningModel.getTotalEarning())));

        holder.totalTransactionView.setText("Total transaction: " + earningModel.getTotalTransaction());

        // Month and year are shown exactly as the model returns them.
        holder.monthView.setText(earningModel.getMonth());
        holder.yearView.setText(earningModel.getYear());

    }

    @Override
    public int getItemCount() {
        return earningModels.size();
    }



    /**
     * Loading row; no data is bound to it.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            mView = v;
            progressBar = v.findViewById(R.id.load_progress_bar_id);
        }
    }

    /**
     * Earning row with four text views, all filled on every bind.
     */
    static class EarningHolder extends RecyclerView.ViewHolder {

        final View mView = itemView;
        final TextView totalEarningView;
        final TextView totalTransactionView;
        final TextView monthView;
        final TextView yearView;

        EarningHolder(View view) {
            super(view);
            totalEarningView = view.findViewById(R.id.single_earning_view_id);
            totalTransactionView = view.findViewById(
                    R.id.single_earning_total_transaction_view_id);
            monthView = view.findViewById(
                    R.id.single_earning_month_view_id);
            yearView = view.findViewById(
                    R.id.single_earning_year_view_id);
        }
    }

}
