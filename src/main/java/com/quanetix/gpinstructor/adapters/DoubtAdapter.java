/*
 * Lists doubts in a RecyclerView, with a null entry in the list standing for a loading row.
 * Binding a doubt fills its text, time and image, and sizes the image from the values given to
 * setScreenSize. It also starts Firebase reads for the asker's name and the video title and, for
 * an unanswered doubt, a live lookup whose listener the holder keeps so the next bind can remove
 * it. Binding the fifth row from the end calls the OnBottomReachListener. The download button
 * fetches the image again and writes it as a JPEG into the public Pictures folder, then asks the
 * media scanner to index it.
 */
package com.quanetix.gpinstructor.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quanetix.gpinstructor.R;
import com.quanetix.gpinstructor.general_activities.DoubtSolutionActivity;
import com.quanetix.gpinstructor.interfaces.OnBottomReachListener;
import com.quanetix.gpinstructor.models.DoubtModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DoubtAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the view types returned by getItemViewType. A null list entry maps to
     * PROGRESS_LAYOUT, and every other entry maps to DOUBT_LAYOUT.
     */
    private static final int DOUBT_LAYOUT = 0;
    private static final int PROGRESS_LAYOUT = 1;
    private final DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    private final List<DoubtModel> doubtModelList;
    private final Context context;
    /**
     * These are set only by setScreenSize and read only by setImageViewSize. Until that call both
     * are zero, so every computed image height comes out as zero.
     */
    private int screenWidth;
    private int screenHeight;
    private OnBottomReachListener onBottomReachListener;

    public DoubtAdapter(Context context, List<DoubtModel> doubtModelList) {
        this.doubtModelList = doubtModelList;
        this.context = context;
    }

    public void setOnBottomReachListener(OnBottomReachListener onBottomReachListener) {
        this.onBottomReachListener = onBottomReachListener;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType yields only these two types, so the final return null is not reached
        // through it.
        switch (viewType) {
            case PROGRESS_LAYOUT:
                View progressView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.load_progress_layout, parent, false);
                return new ProgressViewHolder(progressView);
            case DOUBT_LAYOUT:
                View doubtView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.single_doubt_view, parent, false);
                return new DoubtHolder(doubtView);
        }
        return null;
    }


    @Override
    public int getItemViewType(int position) {
        if (doubtModelList.get(position) == null) {
            return PROGRESS_LAYOUT;
        }
        return DOUBT_LAYOUT;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Loading rows need no binding. The position passed on is the one the holder reports.
        if (holder.getItemViewType() == DOUBT_LAYOUT) {
            populateDoubtView((DoubtHolder) holder, holder.getAdapterPosition());
        }

    }

    private void populateDoubtView(DoubtHolder holder, int position) {

        DoubtModel doubtModel = doubtModelList.get(position);

        // This fires only when the row exactly five from the end is bound. With 20 items, binding
        // position 15 calls onBottomReached(15), and a list shorter than five never triggers it.
        // The listener must be set before such a bind.
        if (position == doubtModelList.size() - 5) {
            onBottomReachListener.onBottomReached(position);
        }

        // Setting VISIBLE again in the else branch matters, because a recycled holder may have
        // been hidden for an earlier row.
        if (doubtModel.getDoubt().isEmpty()) {
            holder.doubtView.setVisibility(View.GONE);
        } else {
            holder.doubtView.setText(doubtModel.getDoubt());
            holder.doubtView.setVisibility(View.VISIBLE);
        }

        holder.timeView.setText(getDate(doubtModel.getTime()));

        // The height changes only when the model has a non-empty URL. Otherwise the holder keeps
        // whatever height it had from before.
        setImageViewSize(holder, doubtModel);

        // A null or empty URL hides both the image and the download button.
        if (doubtModel.getImageUrl() != null) {
            if (doubtModel.getImageUrl().isEmpty()) {
                holder.doubtImageView.setVisibility(View.GONE);
                holder.downloadBtn.setVisibility(View.GONE);
            } else {
                holder.doubtImageView.setVisibility(View.VISIBLE);
                holder.downloadBtn.setVisibility(View.VISIBLE);
                holder.doubtImageView.setPadding(5, 5, 5, 5);
            }

            try {
                Glide.with(holder.doubtImageView.getContext())
                        .load(doubtModel.getImageUrl())
                        .into(holder.doubtImageView);

            } catch (Exception e) {
            }

        } else {
            holder.doubtImageView.setVisibility(View.GONE);
            holder.downloadBtn.setVisibility(View.GONE);
        }

        // This is a one-shot read. The name stays empty if the node is missing or the read is
        // cancelled, and an answer that comes after the row was bound again is dropped.
        holder.profileNameView.setText("");
        databaseReference.child("MyAccount").child(doubtModel.getUid()).child("name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists() && holder.getAdapterPosition() == position) {
                    holder.profileNameView.setText(snapshot.getValue(String.class));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // Every id on this path comes from the model, and the title stays empty if videoName
        // does not exist.
        holder.videoNameView.setText("");
        databaseReference.child("Data").
                child("Videos")
                .child("TopicVideos")
                .child(doubtModel.getClassId())
                .child(doubtModel.getSubjectId())
                .child(doubtModel.getChapterId())
                .child(doubtModel.getTopicId())
                .child(doubtModel.getVideoId())
                .child("videoName")
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists() && holder.getAdapterPosition() == position) {
                    holder.videoNameView.setText(snapshot.getValue(String.class));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // The live lookup of the doubt this row showed before goes, so it cannot relabel this one.
        if (holder.hasSolutionsListener != null) {
            holder.hasSolutionsRef.removeEventListener(holder.hasSolutionsListener);
            holder.hasSolutionsListener = null;
        }

        // A doubt already marked as solved is labelled at once and gets no listener.
        // getSolutionExist returns a Boolean, so it is checked for null before it is unboxed.
        if (doubtModel.getSolutionExist() != null && doubtModel.getSolutionExist()) {
            holder.doubtExplanationView.setText(context.getString(R.string.answered));
            holder.doubtExplanationView.setBackgroundColor(context.getResources().
                    getColor(R.color.darkGreen));

        } else {
            // This listener stays attached while the row shows this doubt, and relabels the button
            // each time the solution node appears or disappears.
            holder.hasSolutionsRef = databaseReference.child("Data").
                    child("Doubts/HasSolutions")
                    .child(doubtModel.getClassId())
                    .child(doubtModel.getSubjectId()).child(doubtModel.getChapterId())
                    .child(doubtModel.getTopicId()).child(doubtModel.getVideoId())
                    .child(doubtModel.getUid()).child(doubtModel.getDoubtId());
            // Keeping both the reference and the listener on the holder lets the check above
            // remove exactly this registration at the next bind.
            holder.hasSolutionsListener = holder.hasSolutionsRef
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {

                            // The label depends only on whether the node exists; its value is
                            // never read.
                            if (snapshot.exists()) {
                                holder.doubtExplanationView.setText(context.getString(R.string.answered));
                                holder.doubtExplanationView.setBackgroundColor(context.getResources().
                                        getColor(R.color.darkGreen));
                            } else {
                                holder.doubtExplanationView.setText(context.getString(R.string.add_explaination));
                                // The unanswered style uses a drawable background, and the
                                // answered style replaces it with a flat colour.
                                holder.doubtExplanationView.setBackground(ContextCompat.getDrawable(context, R.drawable.submit_btn_background));
                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
        }

        // The model goes to DoubtSolutionActivity as an Intent extra under "doubtModel". putExtra
        // accepts it only because DoubtModel is Serializable or Parcelable.
        holder.doubtExplanationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, DoubtSolutionActivity.class).
                        putExtra("doubtModel", doubtModel));
            }
        });

        holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The image is fetched again as a bitmap, and the toast shows whenever saveImage
                // returns a path, that is once the file is written.
                Glide.with(holder.doubtImageView.getContext())
                        .asBitmap()
                        .load(doubtModel.getImageUrl())
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                String imagePath = saveImage(resource);
                                if (imagePath != null) {
                                    Toast.makeText(context, "Image downloaded", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });

            }
        });


    }


    @Override
    public int getItemCount() {
        return doubtModelList.size();
    }

    /**
     * Converts pixels to density-independent units, rounding half up. For example, 600 px at
     * density 2.0 gives (int)(300 + 0.5) = 300.
     */
    private static int getActualDPsFromPixels(Context context, int pixel) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pixel / scale + 0.5);
    }

    /**
     * Must be called before rows are bound, because the values are read only at bind time.
     */
    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Sets the image view height from the image's stored size, and the holder must be a
     * DoubtHolder because it is cast. An image whose width over height is below 0.45 gets 85% of
     * the screen height, so 400 by 1000 on a screen 2000 high gives 1700. Otherwise the height is
     * screenWidth divided by the width in dp, times the height in dp. For example, 800 by 600 at
     * density 2 on a screen 1080 wide gives 1080 / 400 * 300 = 810, capped at 90% of the screen
     * height. Without stored dimensions the height is 550 px with centre cropping.
     */
    private <T> void setImageViewSize(T holder, DoubtModel model) {

        if (model.getImageUrl() != null && !model.getImageUrl().isEmpty()) {

            if (model.getImageHeight() != null && model.getImageWidth() != null) {

                double expectedHeight;

                if ((0.0 + model.getImageWidth()) / (0.0 + model.getImageHeight()) < 0.45) {
                    expectedHeight = (int) (0.85 * (0.0 + screenHeight));
                } else {
                    int actualDPs = getActualDPsFromPixels(context, model.getImageHeight());
                    expectedHeight = ((0.0 + screenWidth) / (0.0 + getActualDPsFromPixels(context,model.getImageWidth()))) * (0.0 + actualDPs);

                    if (expectedHeight > screenHeight) {
                        expectedHeight = (int) (0.9 * (0.0 + screenHeight));
                    }
                }

                ((DoubtHolder) holder).doubtImageView.getLayoutParams().height = (int) expectedHeight;

            } else {
                ((DoubtHolder) holder).doubtImageView.getLayoutParams().height = 550;
                ((DoubtHolder) holder).doubtImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

    }

    /**
     * Shows a dialog built from progressbar_layout that back presses and outside taps cannot
     * close. No reference to the dialog is kept here.
     */
    private void showProgress() {
        View view = View.inflate(context, R.layout.progressbar_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Formats epoch milliseconds in the device time zone as the hour without a leading zero,
     * minutes, AM or PM, short weekday, day, short month and four-digit year. Locale.US keeps the
     * day and month names in English.
     */
    private String getDate(Long date) {

        SimpleDateFormat simpleDateformat = new SimpleDateFormat("h:mm a, EEE, d MMM yyyy",
                Locale.US);
        return simpleDateformat.format(new Date(date));

    }

    private String saveImage(Bitmap finalBitmap) {

        // The file name is the current time in milliseconds plus ".jpg", inside a fixed subfolder
        // of the public Pictures directory.
        String timeStamp = System.currentTimeMillis() + ".jpg";
        File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Gyan Panda");

        String imagePath;
        // A null return means the folder could not be created or the file could not be written.
        if (myDir.exists() || myDir.mkdirs()) {

            File file = new File(myDir, timeStamp);
            imagePath = file.getAbsolutePath();
            try {

                OutputStream out = new FileOutputStream(file);
                // 100 is the highest JPEG quality, so the image is compressed as little as the
                // format allows.
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
                // A write failure returns null, so the download handler shows no toast.
                return null;
            }

            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            galleryAddPic(imagePath);
        } else {
            imagePath = null;
        }
        return imagePath;

    }


    /**
     * Builds a file URI from the absolute path and sends the scan broadcast through the adapter's
     * context.
     */
    private void galleryAddPic(String imagePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(imagePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }


    /**
     * Caches the row's views. The mark-as-solved box is hidden for every row, and the live-lookup
     * pair below persists across binds so that the old listener can be removed.
     */
    static class DoubtHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView profileNameView;
        final TextView timeView;
        final TextView chapterNameView;
        final TextView videoNameView;
        final TextView doubtView;
        final ImageView doubtImageView;
        final Button doubtExplanationView;
        final Button downloadBtn;
        final CheckBox solvedBox;
        /**
         * The live HasSolutions lookup of the doubt this row shows, if it has one.
         */
        DatabaseReference hasSolutionsRef;
        /**
         * Paired with hasSolutionsRef; null means no live lookup is attached.
         */
        ValueEventListener hasSolutionsListener;

        DoubtHolder(View mView) {
            super(mView);
            this.mView = mView;
            profileNameView = mView.findViewById(R.id.single_doubt_profile_name_view_id);
            timeView = mView.findViewById(R.id.single_doubt_time_view_id);
            chapterNameView = mView.findViewById(R.id.single_doubt_chapter_name_view_id);
            videoNameView = mView.findViewById(R.id.single_doubt_video_name_view_id);
            doubtView = mView.findViewById(R.id.single_doubt_view_id);
            doubtImageView = mView.findViewById(R.id.single_doubt_image_view_id);
            doubtExplanationView = mView.findViewById(R.id.single_doubt_view_explanation_btn_id);
            downloadBtn = mView.findViewById(R.id.single_doubt_download_btn_id);
            solvedBox = mView.findViewById(R.id.single_mark_as_solved_checkbox_id);

            solvedBox.setVisibility(View.GONE);
        }
    }


    /**
     * Holds the spinner shown for a null loading entry, and nothing is bound into it.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {


        View mView;
        ProgressBar progressBar;

        ProgressViewHolder(View view) {

            super(view);
            mView = view;
            progressBar = mView.findViewById(R.id.load_progress_bar_id);

        }
    }


}
