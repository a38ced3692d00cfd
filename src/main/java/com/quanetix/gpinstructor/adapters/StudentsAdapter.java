/*
 * Lists the students of one subject who have asked doubts, and renders each null list entry as a
 * loading row. Each student row shows a name, a time and a read checkbox. Tapping the row opens
 * SingleStudentDoubtsActivity with the student and subject models. The checkbox flips the
 * student's read flag in Firebase Realtime Database. The model and checkbox change only after the
 * write succeeds, and a failed write shows a toast. Binding the row five from the end calls the
 * bottom-reach listener, so that listener must be set before the list grows that far.
 */
package com.quanetix.gpinstructor.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.general_activities.SingleStudentDoubtsActivity;
import com.quanetix.gpinstructor.interfaces.OnBottomReachListener;
import com.quanetix.gpinstructor.models.DoubtStudentModel;
import com.quanetix.gpinstructor.models.SubjectModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StudentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplies the class and subject ids for the read-flag path, and is passed on with each row
     * tap.
     */
    private SubjectModel subjectModel;
    private Context context;
    private final List<DoubtStudentModel> doubtStudentModelList;

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; 0 is a
     * student row and 1 is the loading row.
     */
    private static final int STUDENT_LAYOUT = 0;
    private static final int PROGRESS_LAYOUT = 1;
    private DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();

    private OnBottomReachListener onBottomReachListener;

    public StudentsAdapter(Context context, SubjectModel subjectModel, List<DoubtStudentModel> doubtStudentModelList) {

        this.subjectModel = subjectModel;
        this.context = context;
        this.doubtStudentModelList = doubtStudentModelList;
    }

    public void setOnBottomReachListener(OnBottomReachListener onBottomReachListener) {
        this.onBottomReachListener = onBottomReachListener;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        View view;
        switch (viewType) {
            case STUDENT_LAYOUT:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_doubt_student_layout, viewGroup, false);
                return new StudentsHolder(view);

            case PROGRESS_LAYOUT:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.load_progress_layout, viewGroup, false);
                return new ProgressViewHolder(view);

        }
        // getItemViewType yields only the two constants above, so this line is reached only for
        // any other view type.
        return null;

    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is a placeholder that the list holder appends while more students load.
        if (doubtStudentModelList.get(position) == null)
            return PROGRESS_LAYOUT;
        else
            return STUDENT_LAYOUT;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


        // Progress rows carry no data, so only student rows are filled.
        if (holder.getItemViewType() == STUDENT_LAYOUT) {
            populateStudentsView((StudentsHolder) holder, holder.getAdapterPosition());
        }

    }

    private void populateStudentsView(final StudentsHolder holder, final int position) {

        final DoubtStudentModel doubtStudentModel = doubtStudentModelList.get(position);


        // This fires only when the bound position equals size - 5. For 20 items that is position
        // 15. With fewer than five items it never fires.
        if (position == doubtStudentModelList.size() - 5) {
            onBottomReachListener.onBottomReached(position);
        }

        // A null read flag counts as unread.
        if (doubtStudentModel.getRead() != null && doubtStudentModel.getRead()) {
            holder.markAsReadBox.setChecked(true);
        } else {
            holder.markAsReadBox.setChecked(false);
        }

        holder.nameView.setText(doubtStudentModel.getName());
        holder.timeView.setText(getDate(doubtStudentModel.getTime()));

        // The whole row opens the student's doubts. Both models travel as extras under the keys
        // doubtStudentModel and subjectModel.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                context.startActivity(new Intent(context, SingleStudentDoubtsActivity.class).putExtra("doubtStudentModel", doubtStudentModel)
                        .putExtra("subjectModel",subjectModel));
            }
        });

        holder.markAsReadBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles from the model's stored flag. The write goes to
                // Data/Doubts/Students/classId/subjectId/uid/read. The box shows the stored flag
                // until the write succeeds.
                holder.markAsReadBox.setChecked(doubtStudentModel.getRead() != null && doubtStudentModel.getRead());
                if (doubtStudentModel.getRead() != null && doubtStudentModel.getRead()) {

                    databaseReference.child("Data").child("Doubts").child("Students").child(subjectModel.getClassId())
                            .child(subjectModel.getSubjectId()).child(doubtStudentModel.getUid()).child("read")
                            .setValue(false).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                // The captured model and the list entry at the bound position are
                                // both updated, so a rebind shows the new flag.
                                doubtStudentModel.setRead(false);
                                doubtStudentModelList.get(position).setRead(false);
                                holder.markAsReadBox.setChecked(false);
                            } else {
                                // On failure nothing local changes. The box already shows the
                                // stored flag, and a toast reports the error.
                                Toast.makeText(context, "An error occurred", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else {
                    databaseReference.child("Data").child("Doubts").child("Students").child(subjectModel.getClassId())
                            .child(subjectModel.getSubjectId()).child(doubtStudentModel.getUid()).child("read")
                            .setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // This is the same success handling as the branch above, with true in
                            // place of false.
                            if (task.isSuccessful()) {
                                doubtStudentModel.setRead(true);
                                doubtStudentModelList.get(position).setRead(true);
                                holder.markAsReadBox.setChecked(true);
                            } else {
                                Toast.makeText(context, "An error occurred", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return doubtStudentModelList.size();
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final ProgressBar progressBar;

        ProgressViewHolder(View view) {
            super(view);
            mView = view;
            progressBar = view.findViewById(R.id.load_progress_bar_id);
        }
    }

    static class StudentsHolder extends RecyclerView.ViewHolder {

        final View mView;
        final TextView nameView, timeView;
        final CheckBox markAsReadBox;

        StudentsHolder(View view) {
            super(view);

            mView = itemView;
            nameView = view.findViewById(R.id.single_doubt_student_name_view_id);
            timeView = view.findViewById(R.id.single_doubt_student_time_view_id);
            markAsReadBox = view.findViewById(R.id.single_doubt_student_read_btn_id);

        }
    }

    /**
     * millis must be non-null, because it is unboxed for Date.
     */
    private String getDate(Long millis) {

        // The format has a leading space, so the time text starts with a blank before the hour.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(" h:mm a, EEE, d MMM yyyy", Locale.US);
        return simpleDateFormat.format(new Date(millis));
    }
}
