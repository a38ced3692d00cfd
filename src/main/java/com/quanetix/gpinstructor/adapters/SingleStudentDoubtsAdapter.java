/*
 * Shows one student's doubts in a RecyclerView, and renders each null list entry as a loading row.
 * Binding a doubt fills in its text, time, image, student name and solved box. The image height is
 * worked out from the doubt's stored dimensions. Binding also reads the video title once from
 * Firebase Realtime Database and keeps a live listener on the doubt's HasSolutions node, which
 * drives the explanation button. The solved box writes the flag under Data/Doubts/StudentWise. The
 * download button saves the image as a JPEG under the public Pictures folder. setScreenSize and
 * setOnBottomReachListener must be called before rows bind, because image sizing and the near-end
 * callback depend on them.
 */
package com.quanetix.gpinstructor.adapters;

import android.annotation.SuppressLint;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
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

public class SingleStudentDoubtsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<DoubtModel> doubtModelList;
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; 0 is a
     * doubt row and 1 is the loading row.
     */
    private static final int DOUBT_LAYOUT = 0;
    private static final int PROGRESS_LAYOUT = 1;
    /**
     * Screen dimensions used only by setImageViewSize. They stay 0 until setScreenSize is called,
     * and with 0 the computed image height is 0.
     */
    private int screenWidth, screenHeight;
    /**
     * Holds the dialog created by showProgress.
     */
    private AlertDialog alertDialog;
    /**
     * Root of the database. Every read, listener and write in this adapter builds its path from
     * here.
     */
    private DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    /**
     * Called from populateDoubtView when the row five from the end binds. It must be set before
     * that row binds, or the call throws.
     */
    private OnBottomReachListener onBottomReachListener;
    /**
     * All rows belong to one student, so this single name is shown on every row instead of a
     * per-doubt value.
     */
    private String studentName;

    public SingleStudentDoubtsAdapter(Context context, List<DoubtModel> doubtModelList, String studentName) {
        this.studentName = studentName;
        this.doubtModelList = doubtModelList;
        this.context = context;
    }

    public void setOnBottomReachListener(OnBottomReachListener onBottomReachListener) {
        this.onBottomReachListener = onBottomReachListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        View view;
        switch (viewType) {
            case DOUBT_LAYOUT:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_doubt_view, viewGroup, false);
                return new DoubtHolder(view);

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

        // A null entry is a placeholder that the list holder appends while more doubts load. It is
        // drawn with the progress layout.
        if (doubtModelList.get(position) == null)
            return PROGRESS_LAYOUT;

        else
            return DOUBT_LAYOUT;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Progress rows need no binding; only doubt rows are filled.
        if (holder.getItemViewType() == DOUBT_LAYOUT) {
            populateDoubtView((DoubtHolder) holder, holder.getAdapterPosition());
        }
    }

    private void populateDoubtView(final DoubtHolder holder, final int position) {

        final DoubtModel doubtModel = doubtModelList.get(position);

        // This fires on exact equality, so it fires once per list size. For 20 items it fires when
        // position 15 binds, and for 40 items at position 35. With fewer than five items, size - 5
        // is negative and it never fires.
        if (position == doubtModelList.size() - 5) {
            onBottomReachListener.onBottomReached(position);
        }

        // getDoubt must not be null. An empty text hides the view so an image-only doubt shows no
        // blank line.
        if (doubtModel.getDoubt().isEmpty())
            holder.doubtView.setVisibility(View.GONE);

        else {
            holder.doubtView.setText(doubtModel.getDoubt());
            holder.doubtView.setVisibility(View.VISIBLE);
        }

        holder.timeView.setText(getDate(doubtModel.getTime()));

        // The height is set before Glide loads, so the loaded image is laid out at the computed
        // size.
        setImageViewSize(holder, doubtModel);

        // A null URL and an empty URL both hide the image and the download button. Only a
        // non-empty URL shows them, with 5 px padding.
        if (doubtModel.getImageUrl() != null) {
            if (doubtModel.getImageUrl().isEmpty()) {
                holder.doubtImageView.setVisibility(View.GONE);
                holder.downloadBtn.setVisibility(View.GONE);
            } else {
                holder.doubtImageView.setVisibility(View.VISIBLE);
                holder.downloadBtn.setVisibility(View.VISIBLE);
                holder.doubtImageView.setPadding(5,5,5,5);
            }
            try {

                // This runs for empty URLs too. Any exception thrown while starting the load is
                // swallowed, so a bad URL leaves the row bound without an image.
                Glide.with(holder.doubtImageView.getContext()).load(doubtModel.getImageUrl()).into(holder.doubtImageView);
            } catch (Exception ignored) {
            }
        } else {
            holder.doubtImageView.setVisibility(View.GONE);
            holder.downloadBtn.setVisibility(View.GONE);
        }

        holder.profileNameView.setText(studentName);

        // A null solved flag counts as unsolved.
        holder.solvedBox.setChecked(doubtModel.getSolved() != null && doubtModel.getSolved());
        holder.solvedBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toggle is decided from the model's stored flag, not the checkbox state. The
                // model and checkbox are changed only after the database write succeeds, so the
                // click's own toggle is undone first.
                holder.solvedBox.setChecked(doubtModel.getSolved() != null && doubtModel.getSolved());
                if (doubtModel.getSolved() != null && doubtModel.getSolved()) {

                    // This path is the same one the else branch writes, but with false. The
                    // completion callback changes local state only when the write succeeds. On
                    // failure the box keeps showing the stored flag and no message is shown.
                    databaseReference.child("Data").child("Doubts").child("StudentWise").child(doubtModel.getClassId())
                            .child(doubtModel.getSubjectId()).child(doubtModel.getUid()).child(doubtModel.getDoubtId())
                            .child("solved").setValue(false).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {

                                // The list entry at the bound position and the captured model are
                                // both updated, so a later rebind reads the new flag from the
                                // list.
                                doubtModelList.get(position).setSolved(false);
                                doubtModel.setSolved(false);
                                holder.solvedBox.setChecked(false);

                            }
                        }
                    });
                } else {

                    databaseReference.child("Data").child("Doubts").child("StudentWise").child(doubtModel.getClassId())
                            .child(doubtModel.getSubjectId()).child(doubtModel.getUid()).child(doubtModel.getDoubtId())
                            .child("solved").setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {

                                doubtModelList.get(position).setSolved(true);
                                doubtModel.setSolved(true);

                                holder.solvedBox.setChecked(true);

                            }
                        }
                    });

                }
            }
        });

        // This is a one-time read of the video title. If the node is absent, the view stays empty,
        // and an answer that comes after the row was bound again is dropped.
        holder.videoNameView.setText("");
        // The title path is built from the doubt's class, subject, chapter, topic and video ids,
        // under Data/Videos/TopicVideos.
        databaseReference.child("Data").child("Videos").child("TopicVideos").child(doubtModel.getClassId())
                .child(doubtModel.getSubjectId()).child(doubtModel.getChapterId()).child(doubtModel.getTopicId())
                .child(doubtModel.getVideoId()).child("videoName").addListenerForSingleValueEvent(new ValueEventListener() {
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


        // This listener stays attached while the row shows this doubt and fires on every change.
        // The button switches between "answered" and "add explanation" whenever a solution node
        // appears or is removed. The listener of the doubt the row showed before goes first.
        if (holder.hasSolutionsListener != null) {
            holder.hasSolutionsRef.removeEventListener(holder.hasSolutionsListener);
        }
        // Each HasSolutions node is keyed by class, subject, chapter, topic, video, student uid
        // and doubt id.
        holder.hasSolutionsRef = databaseReference.child("Data").child("Doubts").child("HasSolutions").child(doubtModel.getClassId()).child(doubtModel.getSubjectId())
                .child(doubtModel.getChapterId()).child(doubtModel.getTopicId()).child(doubtModel.getVideoId())
                .child(doubtModel.getUid()).child(doubtModel.getDoubtId());
        // The returned listener is kept in the holder so the next bind of this row can detach it
        // from hasSolutionsRef.
        holder.hasSolutionsListener = holder.hasSolutionsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Only whether the node exists matters; its contents are never read.
                if (snapshot.exists()){

                    holder.doubtExplanationView.setText(context.getString(R.string.answered));
                    holder.doubtExplanationView.setBackgroundColor(context.getResources().getColor(R.color.darkGreen));

                } else {
                    holder.doubtExplanationView.setText(context.getString(R.string.add_explaination));
                    holder.doubtExplanationView.setBackground(ContextCompat.getDrawable(context, R.drawable.submit_btn_background));

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });

        holder.doubtExplanationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // DoubtSolutionActivity gets the whole model under the extra key "doubtModel".
                context.startActivity(new Intent(context,DoubtSolutionActivity.class).putExtra("doubtModel",doubtModel));
            }
        });

        holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Glide decodes the full image as a Bitmap into a target with no view.
                // onLoadCleared has nothing to release, because saveImage only reads the bitmap
                // while it is ready.
                Glide.with(holder.doubtImageView.getContext())
                        .asBitmap()
                        .load(doubtModel.getImageUrl())
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                                String imagePath = saveImage(resource);
                                // A non-null path means the file was written.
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
     * Holds one doubt row's views and the live HasSolutions listener, so a recycled row can drop
     * the listener of the doubt it showed before.
     */
    static class DoubtHolder extends RecyclerView.ViewHolder {

        final View mView;
        final TextView profileNameView;
        final TextView timeView;
        final TextView videoNameView;
        final TextView chapterNameView;
        final TextView doubtView;
        final ImageView doubtImageView;
        final Button doubtExplanationView, downloadBtn;
        final CheckBox solvedBox;
        /**
         * The live HasSolutions lookup of the doubt this row shows.
         */
        DatabaseReference hasSolutionsRef;
        /**
         * The listener attached to hasSolutionsRef. It is null until the first bind and replaced
         * on each rebind after the old one is removed.
         */
        ValueEventListener hasSolutionsListener;

        DoubtHolder(View view) {
            super(view);
            mView = itemView;

            profileNameView = view.findViewById(R.id.single_doubt_profile_name_view_id);
            timeView = view.findViewById(R.id.single_doubt_time_view_id);
            chapterNameView = view.findViewById(R.id.single_doubt_chapter_name_view_id);
            videoNameView = view.findViewById(R.id.single_doubt_video_name_view_id);
            doubtView = view.findViewById(R.id.single_doubt_view_id);
            doubtImageView = view.findViewById(R.id.single_doubt_image_view_id);
            doubtExplanationView = view.findViewById(R.id.single_doubt_view_explanation_btn_id);
            downloadBtn = view.findViewById(R.id.single_doubt_download_btn_id);
            solvedBox = view.findViewById(R.id.single_mark_as_solved_checkbox_id);
        }
    }

    /**
     * Holder for the loading row shown for null entries. Nothing is bound into it.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final ProgressBar progressBar;

        ProgressViewHolder(View view) {
            super(view);
            mView = view;
            progressBar = view.findViewById(R.id.load_progress_bar_id);
        }
    }

    /**
     * Converts pixels to density-independent pixels, rounding half up. For example, 300 px at
     * density 2.625 gives 114.28, plus 0.5, cast to 114.
     */
    private static int getActualDPsFromPixels(Context context, int pixels){

        double dp = pixels/ (context.getResources().getDisplayMetrics().density);
        return (int) (dp + 0.5);
    }

    public void setScreenSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * The holder must be a DoubtHolder, or the casts below throw. With a null or empty URL the
     * view's height is left as it was. Stored dimensions give an aspect-fitted height. Missing
     * dimensions give a fixed 550 px with centre crop.
     */
    private <T> void setImageViewSize(@NonNull T holder, DoubtModel doubtModel) {

        if (doubtModel.getImageUrl() != null && !doubtModel.getImageUrl().isEmpty()) {

            if (doubtModel.getImageHeight() != null && doubtModel.getImageWidth() != null) {

                // Adding 0.0 makes this floating-point division. A 400x1000 image gives 0.4.
                double aspectRatio = (doubtModel.getImageWidth() + 0.0) / (doubtModel.getImageHeight() + 0.0);

                double height;

                // A ratio below 0.45 is a tall, narrow image. It is capped at 85% of the screen
                // height, for example 1700 when screenHeight is 2000.
                if (aspectRatio < 0.45) {

                    height = (int) (screenHeight * 0.85);

                } else {

                    double actualDPsHeight, actualDPsWidth;
                    actualDPsHeight = getActualDPsFromPixels(context, doubtModel.getImageHeight());
                    actualDPsWidth = getActualDPsFromPixels(context, doubtModel.getImageWidth());

                    // This scales the image height by screen width over image width. For a
                    // 1080x1920 image at density 2.0 the dp values are 540 and 960. With
                    // screenWidth 1080 the height is 960 * 2.0 = 1920. The division is in double
                    // because actualDPsWidth is a double.
                    height = actualDPsHeight * (screenWidth / actualDPsWidth);

                    // The fitted height may not exceed the screen. In the example above, 1920
                    // against a screenHeight of 1800 becomes 1620.
                    if (height > screenHeight) {

                        height = screenHeight * 0.9;

                    }
                }
                ((DoubtHolder) holder).doubtImageView.getLayoutParams().height = (int) height;

            } else {

                ((DoubtHolder) holder).doubtImageView.getLayoutParams().height = 550;
                ((DoubtHolder) holder).doubtImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            }
        }
    }

    /**
     * Shows a dialog that the user cannot dismiss, built from progressbar_layout, and keeps it in
     * alertDialog so that it can be dismissed later.
     */
    private void showProgress() {

        View view =  View.inflate(context,R.layout.progressbar_layout,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * millis must be non-null, because it is unboxed for Date. The output has an hour without a
     * leading zero, minutes, an AM/PM marker, a short weekday, the day, a short month and a
     * four-digit year. Locale.US keeps the weekday and month names in English.
     */
    private String getDate(Long millis) {

        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a, EEE, d MMM yyyy", Locale.US);
        return simpleDateFormat.format(new Date(millis));
    }

    private String saveImage(Bitmap image) {

        String savedImagePath = null;

        // The current time in milliseconds names the file, so saves made at different moments do
        // not overwrite each other.
        String imageFileName = System.currentTimeMillis() + ".jpg";
        String storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Gyan Panda";

        // This starts true, so a directory that already exists is used without calling mkdirs.
        boolean dirCreated = true;

        File dir = new File(storageDir);
        if (!dir.exists())
            dirCreated = dir.mkdirs();

        // If the directory could not be created, savedImagePath stays null and the caller shows no
        // toast.
        if (dirCreated) {
            File imageFile = new File(storageDir, imageFileName);
            savedImagePath = imageFile.getAbsolutePath();

            try {
                OutputStream fOut = new FileOutputStream(imageFile);
                // The image is written as a JPEG at quality 100. Any exception here returns null
                // and skips the gallery scan.
                image.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // Add the image to the system gallery
            galleryAddPic(savedImagePath);

        }
        return savedImagePath;
    }

    private void galleryAddPic(String imagePath) {

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(imagePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);

    }

}
