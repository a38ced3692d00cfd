package com.quanetix.gpinstructor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quanetix.gpinstructor.general_activities.DoubtStudentsActivity;
import com.quanetix.gpinstructor.general_activities.HomeActivity;
import com.quanetix.gpinstructor.general_activities.MainActivity;
import com.quanetix.gpinstructor.models.SubjectModel;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests share: an empty database and no user before each test, the app's own start
 * (MainActivity through the sign-in screen to HomeActivity), and ways to follow the screens.
 */
public abstract class AppTestBase {

    @Before
    public void emptyDatabaseAndSignOut() {
        db().removeValue();
        AuthUI.getInstance().signOut(RuntimeEnvironment.getApplication());
        idle();
    }

    public static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** Writes a value at a path and lets the listeners hear of it. */
    public static void put(String path, Object value) {
        db().child(path).setValue(value);
        idle();
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }


    /** Reads the value at a path once, as the app's single-value listeners do. */
    public static Object read(String path) {
        Object[] value = {"unanswered"};
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        idle();
        assertNotEquals("no answer from " + path, "unanswered", value[0]);
        return value[0];
    }

    /** A small real JPEG in a temp file, as a gallery pick would point to. */
    public static File writePhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = File.createTempFile("picked", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Signs in, gives the instructor the subject physics of class10 and taps it on the home screen. */
    public static DoubtStudentsActivity openSubject() {
        HomeActivity home = signIn("teacher@example.com");
        SubjectModel subject = new SubjectModel();
        subject.setClassId("class10");
        subject.setSubjectId("physics");
        subject.setSubjectName("Physics");
        put("Instructors/Subjects/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/physics", subject);
        RecyclerView subjects = home.findViewById(R.id.home_rec_view_id);
        assertEquals(List.of("Physics|"), rows(subjects));
        subjects.getChildAt(0).performClick();
        return follow(home, DoubtStudentsActivity.class);
    }

    /** Starts the app and signs in with this email; returns the home screen it leads to. */
    public static HomeActivity signIn(String email) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult signInRequest = shadowOf(main).getNextStartedActivityForResult();
        SignInActivity signInScreen = Robolectric.buildActivity(SignInActivity.class, signInRequest.intent).setup().get();
        ((EditText) views(signInScreen.getWindow().getDecorView(), EditText.class).get(0)).setText(email);
        views(signInScreen.getWindow().getDecorView(), Button.class).get(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signInScreen).getResultCode());
        shadowOf(main).callOnActivityResult(signInRequest.requestCode, Activity.RESULT_OK, null);
        return follow(main, HomeActivity.class);
    }

    /** Builds the screen that this one started last, as the app would be joined. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        return followController(from, screen).get();
    }

    /** As follow, with the controller that takes the screen through its lifecycle. */
    public static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
        idle();
        return controller;
    }

    /** Lays out a list so that its rows are bound, and returns the text of each row. */
    public static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder text = new StringBuilder();
            for (View view : views(list.getChildAt(i), TextView.class)) {
                if (view.getVisibility() == View.VISIBLE) {
                    text.append(((TextView) view).getText()).append('|');
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /**
     * Lays a list out one row high at this position and returns that row. Rows scrolled past are
     * recycled at once, so the row left at position p is bound again at p + 2 (same row type).
     */
    public static View rowAt(RecyclerView list, int position) {
        list.setItemViewCacheSize(0);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1);
        assertEquals(position, list.getChildAdapterPosition(list.getChildAt(0)));
        return list.getChildAt(0);
    }

    /** Every view of this type under root, in layout order. */
    public static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
