/*
 * Lists purchases, with a spinner row wherever the list holds null. Each row shows the purchase
 * time, the plan length with a singular or plural month label, the plan and student names, and an
 * amount taken from the net price: split evenly across the comma-separated subject ids, then
 * divided by 4. The bottom-reach listener fires when the second-to-last row is bound, so the
 * caller can load more.
 */
package com.quanetix.gpinstructor.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.quanetix.gpinstructor.models.PurchaseModel;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PurchaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids; a null entry selects the progress layout.
     */
    private final static int
            PURCHASE_LAYOUT = 0,
            PROGRESS_LAYOUT = 1;

    private final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    /**
     * The caller's list; a null entry marks the loading row.
     */
    private final List<PurchaseModel> purchaseModelList;
    private final Context context;

    public PurchaseAdapter(Context context, List<PurchaseModel> purchaseModelList) {
        this.purchaseModelList = purchaseModelList;
        this.context = context;
    }

    private OnBottomReachListener onBottomReachListener;

    public void setOnBottomReachListener(OnBottomReachListener onBottomReachListener) {
        this.onBottomReachListener = onBottomReachListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case PURCHASE_LAYOUT:
                View purchaseView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.single_purchase_layout, viewGroup, false);
                return new PurchaseHolder(purchaseView);
            case PROGRESS_LAYOUT:
                View progressView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.load_progress_layout, viewGroup, false);
                return new ProgressViewHolder(progressView);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {

        if (purchaseModelList.get(position) == null)
            return PROGRESS_LAYOUT;

        return PURCHASE_LAYOUT;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        // Progress rows are left unbound; purchase rows bind at the holder's current adapter
        // position.
        if (holder.getItemViewType() == PURCHASE_LAYOUT) {
            populatePurchaseView((PurchaseHolder) holder, holder.getAdapterPosition());
        }
    }

    private void populatePurchaseView(@NonNull PurchaseHolder holder, final int pos) {

        PurchaseModel purchaseModel = purchaseModelList.get(pos);

        // Fires only for the second-to-last row: with 10 entries, binding position 8 calls the
        // listener. Lists with fewer than two entries never trigger it.
        if (pos == purchaseModelList.size() - 2) {
            onBottomReachListener.onBottomReached(pos);
        }

        // split drops trailing empty strings, so "a,b," counts 2 subjects, while an empty string
        // still counts 1.
        int totalSubjects = purchaseModel.getSubjectIds().split(",").length;
        // The net price goes through its string form so it parses to a double; for example, 600
        // across 3 subjects is 200, and divided by 4 gives 50.0.
        double netTaka = Double.parseDouble(String.valueOf(purchaseModel.getNetPrice()));
        double taka = netTaka / totalSubjects;
        taka = taka / 4;

        holder.purchaseDateView.setText(getDate(purchaseModel.getTime()));
        // String.valueOf passes the double in its default form, so 50.0 goes to CustomFormatter as
        // "50.0", not rounded to two places.
        holder.yourEarningView.setText(
                CustomFormatter.getPriceText(String.valueOf(taka))
        );

        // Plans longer than 1 get the plural label; 1 and anything below it use the singular.
        if (purchaseModel.getPlan() > 1) {
            holder.planDurationView.setText(String.format(Locale.US,
                    "Plan: %d months", purchaseModel.getPlan()));
        } else {
            holder.planDurationView.setText(String.format(Locale.US,
                    "Plan: %d month", purchaseModel.getPlan()));
        }
        holder.planNameView.setText(purchaseModel.getPlanName());
        holder.studentNameView.setText(purchaseModel.getName());
    }

    @Override
    public int getItemCount() {
        return purchaseModelList.size();
    }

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
     * A 12-hour time with AM/PM, then the weekday, day, short month name and year, in the device's
     * default time zone with US names.
     */
    private String getDate(Long timestamp) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf
                = new SimpleDateFormat("hh:mm a, EEE, d MMM yyyy", Locale.US);
        return sdf.format(new Date(timestamp));
    }

    /**
     * Adds 30 days per unit of duration to the timestamp: a duration of 3 moves it forward 90
     * days, and zero or a negative duration leaves it unchanged.
     */
    private Long getExpireTimestamp(int duration, Long timestamp) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(timestamp);
        int calendarCalculationDay = 0;

        for (int i = 0; i < duration; i++) {
            calendarCalculationDay += 30;
        }

        calendar.add(Calendar.DAY_OF_MONTH, calendarCalculationDay);

        return calendar.getTime().getTime();
    }

    /**
     * The id is the position itself, so it shifts when rows before it change.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Purchase row with five text views, all filled on every bind.
     */
    static class PurchaseHolder extends RecyclerView.ViewHolder {

        final View mView = itemView;
        final TextView purchaseDateView;
        final TextView planDurationView;
        final TextView planNameView;
        final TextView studentNameView;
        final TextView yourEarningView;

        PurchaseHolder(View view) {
            super(view);
            purchaseDateView = view.findViewById(R.id.single_all_purchase_date_view_id);
            studentNameView = view.findViewById(
                    R.id.single_all_purchase_name_view_id);
            planNameView = view.findViewById(
                    R.id.single_all_purchase_plan_name_view_id);
            planDurationView = view.findViewById(
                    R.id.single_all_purchase_plan_duration_view_id);
            yourEarningView = view.findViewById(
                    R.id.single_all_purchase_your_earning_view_id);
        }
    }

}
