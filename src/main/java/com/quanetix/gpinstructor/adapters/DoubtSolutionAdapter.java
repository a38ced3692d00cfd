/*
 * Renders a doubt's solutions in a RecyclerView, choosing a teacher or student card for each entry
 * and a spinner row for each null entry. Binding fills the text and image, sizes the image from
 * its stored dimensions and the screen size passed to setScreenSize, and calls the bottom-reach
 * listener when it reaches the row five from the end so the caller can load more. Teacher cards
 * open the edit screen on tap. A long press on a card whose sender is exactly "teacher" asks for
 * confirmation, then deletes the solution and its HasSolutions marker in one database write, sets
 * the marker again if other solutions remain, deletes the stored image and removes the row
 * locally.
 */
package com.quanetix.gpinstructor.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.general_activities.EditDoubtSolutionActivity;
import com.quanetix.gpinstructor.interfaces.OnBottomReachListener;
import com.quanetix.gpinstructor.models.DoubtModel;
import com.quanetix.gpinstructor.models.DoubtSolutionModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoubtSolutionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type ids returned by getItemViewType and switched on when creating and binding holders;
     * they only need to differ from one another.
     */
    private final static int
            PROGRESS_LAYOUT = 0,
            TEACHER_SOL_LAYOUT = 1,
            STUDENT_SOL_LAYOUT = 2;

    /**
     * Root of the Realtime Database; delete writes both of its paths relative to this reference,
     * and keepHasSolutionsMark reads and writes beneath it.
     */
    private DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    /**
     * Holds the most recent dialog built by showProgress, so the completion callback in delete can
     * dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * Screen size in pixels from setScreenSize; both stay 0 until it is called, and with 0 every
     * image that has stored dimensions gets a computed height of 0.
     */
    private int screenWidth, screenHeight;
    /**
     * The caller's list; a null entry marks the loading row, and delete removes solutions from
     * this same list.
     */
    private final List<DoubtSolutionModel> doubtSolutionModelList;
    private final Context context;
    /**
     * Parent doubt, passed unchanged to the edit screen with every teacher solution.
     */
    private final DoubtModel doubtModel;

    public DoubtSolutionAdapter(Context context, List<DoubtSolutionModel> doubtSolutionModelList, DoubtModel doubtModel) {
        this.doubtSolutionModelList = doubtSolutionModelList;
        this.context = context;
        this.doubtModel = doubtModel;
    }

    private OnBottomReachListener onBottomReachListener;

    public void setOnBottomReachListener(OnBottomReachListener onBottomReachListener) {
        this.onBottomReachListener = onBottomReachListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Only these three view types produce a holder.
        switch (viewType) {
            case TEACHER_SOL_LAYOUT:
                View teacherSolutionView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.signle_doubt_teacher_solution_layout,
                                viewGroup, false);
                return new DoubtTeacherSolutionHolder(teacherSolutionView);
            case STUDENT_SOL_LAYOUT:
                View studentSolutionView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.single_doubt_student_solution_layout,
                                viewGroup, false);
                return new DoubtStudentSolutionHolder(studentSolutionView);
            case PROGRESS_LAYOUT:
                View progressView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.load_progress_layout, viewGroup, false);
                return new ProgressViewHolder(progressView);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {

        // A null entry is the load-more placeholder; it is checked first so the getFrom calls
        // below never run on null.
        if (doubtSolutionModelList.get(position) == null)
            return PROGRESS_LAYOUT;

        // Only a sender of exactly "student" picks the student card; a null sender or any other
        // value, including "teacher", falls back to the teacher card.
        if (doubtSolutionModelList.get(position).getFrom() != null &&
        doubtSolutionModelList.get(position).getFrom().equals("student")) {
            return STUDENT_SOL_LAYOUT;
        }
        return TEACHER_SOL_LAYOUT;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        // Progress rows need no binding, so only the two solution types are handled, each using
        // the holder's current adapter position.
        switch (holder.getItemViewType()) {
            case TEACHER_SOL_LAYOUT:
                populateDoubtTeacherSolutionView((DoubtTeacherSolutionHolder) holder,
                        holder.getAdapterPosition());
                break;
            case STUDENT_SOL_LAYOUT:
                populateDoubtStudentSolutionView((DoubtStudentSolutionHolder) holder,
                        holder.getAdapterPosition());
                break;
        }
    }

    private void populateDoubtStudentSolutionView(@NonNull DoubtStudentSolutionHolder holder,
                                                 final int pos) {
        final DoubtSolutionModel doubtSolutionModel = doubtSolutionModelList.get(pos);

        // Fires only for the row fifth from the end: with 20 items, binding position 15 calls the
        // listener. Lists with fewer than five items never trigger it.
        if (pos == doubtSolutionModelList.size() - 5) {
            onBottomReachListener.onBottomReached(pos);
        }

        // An empty solution text hides the text view, so a solution can be image-only; getSolution
        // must not return null here.
        if (doubtSolutionModel.getSolution().isEmpty()) {
            holder.solutionView.setVisibility(View.GONE);
        } else {
            holder.solutionView.setText(doubtSolutionModel.getSolution());
            holder.solutionView.setVisibility(View.VISIBLE);
        }

        // Sets the image view's height before the image is loaded into it; for a null or empty URL
        // this call changes nothing.
        setImageViewSize(holder, doubtSolutionModel);

        // With a null URL the image view is not touched at all; an empty URL hides it but is still
        // handed to Glide.
        if (doubtSolutionModel.getImageUrl() != null) {
            if (doubtSolutionModel.getImageUrl().isEmpty()) {
                holder.solutionImageView.setVisibility(View.GONE);
            } else {
                holder.solutionImageView.setVisibility(View.VISIBLE);
                holder.solutionImageView.setPadding(5, 5, 5, 5);
            }

            // Any exception thrown while starting the load is swallowed, so the row stays bound
            // without an image.
            try {
                Glide.with(holder.solutionImageView.getContext()).load(doubtSolutionModel.getImageUrl())
                        .into(holder.solutionImageView);
            } catch (Exception e) {
                //ignore error
            }
        }

    }

    private void populateDoubtTeacherSolutionView(@NonNull DoubtTeacherSolutionHolder holder,
                                                  final int pos) {
        final DoubtSolutionModel doubtSolutionModel = doubtSolutionModelList.get(pos);

        // Same fifth-from-the-end trigger as the student card.
        if (pos == doubtSolutionModelList.size() - 5) {
            onBottomReachListener.onBottomReached(pos);
        }

        if (doubtSolutionModel.getSolution().isEmpty()) {
            holder.solutionView.setVisibility(View.GONE);
        } else {
            holder.solutionView.setText(doubtSolutionModel.getSolution());
            holder.solutionView.setVisibility(View.VISIBLE);
        }

        setImageViewSize(holder, doubtSolutionModel);

        if (doubtSolutionModel.getImageUrl() != null) {
            if (doubtSolutionModel.getImageUrl().isEmpty()) {
                holder.solutionImageView.setVisibility(View.GONE);
            } else {
                holder.solutionImageView.setVisibility(View.VISIBLE);
                holder.solutionImageView.setPadding(5, 5, 5, 5);
            }

            try {
                Glide.with(holder.solutionImageView.getContext()).load(doubtSolutionModel.getImageUrl())
                        .into(holder.solutionImageView);
            } catch (Exception e) {
                //ignore error
            }
        }

        // A tap opens the edit screen with this solution and the parent doubt as extras; putExtra
        // only accepts them because both models are Serializable or Parcelable.
        holder.mView.setOnClickListener(view -> context.startActivity(new Intent(context, EditDoubtSolutionActivity.class)
                .putExtra("doubtSolutionModel", doubtSolutionModel).putExtra("doubtModel", doubtModel)));

        // The long press is always consumed, but the delete prompt only appears for the sender
        // "teacher"; calling equals on the literal handles a null sender.
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if ("teacher".equals(doubtSolutionModel.getFrom())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Are you sure?");
                    builder.setMessage("Do you want to delete this solution?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The position is read when Yes is pressed, not when the listener was
                            // set, so rows removed above this one in the meantime are accounted
                            // for.
                            delete(doubtSolutionModel, holder.getAdapterPosition());
                        }
                    });
                    builder.setNegativeButton("no", null);
                    builder.setCancelable(true);
                    builder.create().show();
                }
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        return doubtSolutionModelList.size();
    }

    /**
     * Divides pixels by display density and rounds half up: 601 px at density 2.0 is 300.5, plus
     * 0.5 truncates to 301.
     */
    private static int getActualDPsFromPixels(Context context, int pixels) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double dp = pixels / metrics.density;
        return (int) (dp + 0.5);
    }

    /**
     * Must be called before rows are bound; the values are read on every bind and not stored per
     * row.
     */
    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Generic only so it can accept either solution holder; any holder that is not a teacher
     * holder is cast to the student holder.
     */
    private <T> void setImageViewSize(T holder, DoubtSolutionModel doubtSolutionModel) {

        if (doubtSolutionModel.getImageUrl() == null || doubtSolutionModel.getImageUrl().isEmpty()) {
            return;
        }

        // Missing stored dimensions fall back to a fixed height of 550 pixels with center crop.
        if (doubtSolutionModel.getImageHeight() == null ||
                doubtSolutionModel.getImageWidth() == null) {
            //if sizes are not found
            if (holder instanceof DoubtTeacherSolutionHolder) {
                ((DoubtTeacherSolutionHolder) holder).solutionImageView.getLayoutParams().height =
                        550;
                ((DoubtTeacherSolutionHolder) holder).solutionImageView.setScaleType(
                        ImageView.ScaleType.CENTER_CROP);
            } else {
                ((DoubtStudentSolutionHolder) holder).solutionImageView.getLayoutParams().height =
                        550;
                ((DoubtStudentSolutionHolder) holder).solutionImageView.setScaleType(
                        ImageView.ScaleType.CENTER_CROP);
            }
            return;
        }

        // Adding 0.0 widens the stored values to double so the ratio below is not an integer
        // division.
        double apiImageWidth = doubtSolutionModel.getImageWidth() + 0.0;
        double apiImageHeight = doubtSolutionModel.getImageHeight() + 0.0;
        double widthByHeight = apiImageWidth / apiImageHeight;

        double adjustedHeight;

        //for very long image
        if (widthByHeight < 0.45) {
            // Images whose width is under 0.45 of their height get 85% of the screen height: on a
            // 2000-pixel screen, 1700.
            adjustedHeight = (int) (screenHeight * 0.85);
        } else {
            // Otherwise the height is scaled so that the width fills the screen. Both stored sizes
            // go through the same dp conversion, so at density 2.0 a 1000x1500 image on a
            // 1080-wide screen gives 750 * (1080 / 500) = 1620.
            adjustedHeight = getActualDPsFromPixels(context, doubtSolutionModel.getImageHeight())
                    * ((screenWidth + 0.0) /
                    (getActualDPsFromPixels(context,
                            doubtSolutionModel.getImageWidth()) + 0.0));

            // A result taller than the screen is capped at 90% of its height: 2500 on a 2000-pixel
            // screen becomes 1800.
            if (adjustedHeight > screenHeight) {
                adjustedHeight = (int) (screenHeight * 0.9);
            }
        }

        // Only the layout height is written; the width and scale type are left as they are.
        if (holder instanceof DoubtTeacherSolutionHolder) {
            ((DoubtTeacherSolutionHolder) holder).solutionImageView.getLayoutParams().height =
                    (int) adjustedHeight;
        } else {
            ((DoubtStudentSolutionHolder) holder).solutionImageView.getLayoutParams().height =
                    (int) adjustedHeight;
        }
    }

    /**
     * Holds the loading row; no data is bound to it.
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
     * Shows a blocking progress dialog, then removes both database nodes in a single
     * updateChildren call; writing null to a path deletes it, and a multi-path update applies all
     * of its paths or none.
     */
    private void delete(DoubtSolutionModel doubtSolutionModel, int position) {
        Map<String, Object> data = new HashMap<>();
        showProgress();
        alertDialog.show();

        // This path ends at the solution id, while the HasSolutions path below stops at the doubt
        // id, so the marker goes even when other solutions remain.
        data.put("Data/Doubts/Solutions/" + doubtSolutionModel.getClassId()
                + "/" + doubtSolutionModel.getSubjectId() + "/" + doubtSolutionModel.getChapterId()
                + "/" + doubtSolutionModel.getTopicId() + "/" + doubtSolutionModel.getVideoId() + "/"
                + doubtSolutionModel.getUid() + "/" + doubtSolutionModel.getDoubtId() + "/" +
                doubtSolutionModel.getSolutionId(), null);

        data.put("Data/Doubts/HasSolutions/" + doubtSolutionModel.getClassId() + "/" +
                doubtSolutionModel.getSubjectId() + "/" + doubtSolutionModel.getChapterId() +
                "/" + doubtSolutionModel.getTopicId() + "/" + doubtSolutionModel.getVideoId()
                + "/" + doubtSolutionModel.getUid() + "/" + doubtSolutionModel.getDoubtId(), null);

        databaseReference.updateChildren(data).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The dialog is dismissed on both outcomes before anything else runs.
                alertDialog.dismiss();
                if (task.isSuccessful()) {

                    // Runs only after the write succeeds, so its read no longer sees the deleted
                    // solution.
                    keepHasSolutionsMark(databaseReference, doubtSolutionModel);

                    // Deletes the image stored under the same ids, named after the solution id
                    // plus ".jpg"; the result is not awaited, so the row is removed whatever the
                    // storage call does.
                    FirebaseStorage.getInstance().getReference().child("DoubtImages/Solutions")
                                .child(doubtSolutionModel.getClassId())
                                .child(doubtSolutionModel.getSubjectId())
                                .child(doubtSolutionModel.getChapterId())
                                .child(doubtSolutionModel.getTopicId())
                                .child(doubtSolutionModel.getVideoId())
                                .child(doubtSolutionModel.getUid())
                                .child(doubtSolutionModel.getDoubtId())
                                .child(doubtSolutionModel.getSolutionId() + ".jpg")
                                .delete();

                    // Removes the solution by identity and animates at the position captured when
                    // Yes was pressed; the range change rebinds the rows after it so they pick up
                    // their new positions.
                    doubtSolutionModelList.remove(doubtSolutionModel);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, doubtSolutionModelList.size());
                    Toast.makeText(context, "Solution deleted",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "An error occurred", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A delete takes the doubt's HasSolutions marker with the solution; this sets it again while
     * the doubt keeps other solutions.
     */
    public static void keepHasSolutionsMark(final DatabaseReference databaseReference,
                                            DoubtSolutionModel doubtSolutionModel) {
        // The same classId-to-doubtId prefix that delete uses for both nodes.
        final String doubtPath = doubtSolutionModel.getClassId() + "/" +
                doubtSolutionModel.getSubjectId() + "/" + doubtSolutionModel.getChapterId() +
                "/" + doubtSolutionModel.getTopicId() + "/" + doubtSolutionModel.getVideoId()
                + "/" + doubtSolutionModel.getUid() + "/" + doubtSolutionModel.getDoubtId();
        // Reads the doubt's remaining solutions once; if any still exist the marker is written
        // back as true, otherwise it stays deleted. A cancelled read does nothing.
        databaseReference.child("Data/Doubts/Solutions/" + doubtPath)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            databaseReference.child("Data/Doubts/HasSolutions/" + doubtPath)
                                    .setValue(true);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
    }

    /**
     * Builds a new non-cancelable dialog from the progress layout on every call and replaces the
     * field, so only the latest dialog can be dismissed through it.
     */
    private void showProgress() {
        View view = View.inflate(context, R.layout.progressbar_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Card for every solution not sent by "student"; it has the same fields as the student holder
     * but uses its own view ids.
     */
    static class DoubtTeacherSolutionHolder extends RecyclerView.ViewHolder {

        final View mView = itemView;
        final TextView solutionView;
        final ImageView solutionImageView;

        DoubtTeacherSolutionHolder(View view) {
            super(view);
            solutionView = view.findViewById(R.id.single_doubt_teacher_solution_view_id);
            solutionImageView = view.findViewById(R.id.single_doubt_teacher_solution_image_view_id);
        }
    }

    /**
     * The id is the position itself, so an item's id changes when rows before it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    static class DoubtStudentSolutionHolder extends RecyclerView.ViewHolder {

        final View mView = itemView;
        final TextView solutionView;
        final ImageView solutionImageView;

        DoubtStudentSolutionHolder(View view) {
            super(view);
            solutionView = view.findViewById(R.id.single_doubt_student_solution_view_id);
            solutionImageView = view.findViewById(R.id.single_doubt_student_solution_image_view_id);
        }
    }

}
