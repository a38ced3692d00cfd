/*
 * Drives the doubt-solution screens end to end on Robolectric, with database state seeded through
 * put and checked through read against the paths built from DOUBT_PATH. openSolutions seeds one
 * student and one doubt, then walks the same path a teacher would: students list, student's
 * doubts, explanation button, solutions list, leaving doubtsScreen open so its "Answered" mark can
 * be checked after changes. publish, openEdit and freshRead chain screens together: each publish
 * returns a newly built solutions screen, so later steps always act on a list read after the last
 * write.
 */
package com.quanetix.gpinstructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.quanetix.gpinstructor.extra_fragments.SelectPhotoDialog;
import com.quanetix.gpinstructor.extra_java_classes.CreateOrderKey;
import com.quanetix.gpinstructor.general_activities.CreateDoubtSolutionActivity;
import com.quanetix.gpinstructor.general_activities.DoubtSolutionActivity;
import com.quanetix.gpinstructor.general_activities.DoubtStudentsActivity;
import com.quanetix.gpinstructor.general_activities.EditDoubtSolutionActivity;
import com.quanetix.gpinstructor.general_activities.SingleStudentDoubtsActivity;
import com.quanetix.gpinstructor.models.DoubtModel;
import com.quanetix.gpinstructor.models.DoubtSolutionModel;
import com.quanetix.gpinstructor.models.DoubtStudentModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SolutionsTest extends AppTestBase {

    /**
     * The segments are the class, subject, chapter, topic, video, student and doubt ids, matching
     * the fields the solution helper and openSolutions set, so records written by the app land
     * under these paths.
     */
    private static final String DOUBT_PATH = "class10/physics/ch1/t1/v1/stu1/d1";
    private static final String SOLUTIONS = "Data/Doubts/Solutions/" + DOUBT_PATH;
    private static final String HAS_SOLUTIONS = "Data/Doubts/HasSolutions/" + DOUBT_PATH;

    /** The student's doubts screen the solutions were opened from (its "Answered" mark is live). */
    private SingleStudentDoubtsActivity doubtsScreen;

    /** Rule: later order keys sort first, at the same width, as the students and doubts lists read them. */
    @Test
    public void orderKeysSortNewestFirst() throws Exception {
        // Two keys taken 5 ms apart must have the same length and compare later-first, so a plain
        // ascending string sort lists the newest entry first.
        String earlier = CreateOrderKey.getOrderKey(RuntimeEnvironment.getApplication());
        Thread.sleep(5);
        String later = CreateOrderKey.getOrderKey(RuntimeEnvironment.getApplication());
        assertEquals(earlier.length(), later.length());
        assertTrue(later.compareTo(earlier) < 0);
    }

    /** Solutions are listed by time in pages of 10, teacher and student rows in their own layouts; the next page shows as soon as it is read. */
    @Test
    public void solutionsListByTimeInPagesOfTen() {
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 15; i++) {
            String text = String.format("Solution %02d", i);
            // For i = 1 the key is key49 and for i = 15 it is key35, so key order would put
            // Solution 15 first; the expected list runs 01 to 15, which shows the rows follow the
            // time field (i * 1000) and not the key.
            String key = "key" + (50 - i); // key order is the reverse of time order
            // i % 4 == 0 picks i = 4, 8 and 12 as student rows, so row index 3 uses the student
            // layout and index 4 the teacher layout.
            put(SOLUTIONS + "/" + key, solution(key, text, i * 1000L, i % 4 == 0 ? "student" : "teacher"));
            expected.add(text + "|");
        }
        RecyclerView list = openSolutions().findViewById(R.id.doubt_sol_rec_view_id);

        // All 15 rows must be present, which needs the page after the first 10 to have been read
        // and shown.
        assertEquals(expected, rows(list));
        assertNotNull(list.getChildAt(3).findViewById(R.id.single_doubt_student_solution_view_id));
        assertNotNull(list.getChildAt(4).findViewById(R.id.single_doubt_teacher_solution_view_id));
    }

    /** Rule: a teacher or student row bound again after an empty solution shows the next one's text and image. */
    @Test
    public void rowsBoundAgainShowTheirOwnTextAndImage() throws Exception {
        // Solutions a and b have empty text and an empty image URL, and c and d have both, so a
        // row that first binds a or b and is then rebound to c or d must turn its hidden parts
        // back on.
        String image = Uri.fromFile(writePhoto()).toString();
        put(SOLUTIONS + "/a", solution("a", "", 1000L, "teacher", ""));
        put(SOLUTIONS + "/b", solution("b", "", 2000L, "student", ""));
        put(SOLUTIONS + "/c", solution("c", "Teacher text", 3000L, "teacher", image));
        put(SOLUTIONS + "/d", solution("d", "Student text", 4000L, "student", image));
        RecyclerView list = openSolutions().findViewById(R.id.doubt_sol_rec_view_id);

        View teacher = rowAt(list, 0);
        View student = rowAt(list, 1);
        // The teacher row bound to solution a hides its empty text view.
        assertEquals(View.GONE, teacher.findViewById(R.id.single_doubt_teacher_solution_view_id).getVisibility());
        // assertSame proves that row 2 reuses the very view that showed row 0, so the VISIBLE
        // checks below test a view that was hidden before.
        assertSame(teacher, rowAt(list, 2));
        assertEquals(View.VISIBLE, teacher.findViewById(R.id.single_doubt_teacher_solution_view_id).getVisibility());
        assertEquals(View.VISIBLE, teacher.findViewById(R.id.single_doubt_teacher_solution_image_view_id).getVisibility());
        assertSame(student, rowAt(list, 3));
        assertEquals(View.VISIBLE, student.findViewById(R.id.single_doubt_student_solution_view_id).getVisibility());
        assertEquals(View.VISIBLE, student.findViewById(R.id.single_doubt_student_solution_image_view_id).getVisibility());
    }

    /** Empty input is refused; text and a picked picture are published under Data and show on a fresh read. */
    @Test
    public void publishRefusesEmptyThenWritesTextAndPictureSolutions() throws Exception {
        DoubtSolutionActivity solutions = openSolutions();
        CreateDoubtSolutionActivity create = openCreate(solutions);
        // Publishing with no text and no image must only toast; the null read confirms nothing was
        // written.
        create.findViewById(R.id.create_doubt_sol_publish_btn_id).performClick();
        assertEquals("Please provide solution", ShadowToast.getTextOfLatestToast());
        assertNull(read(SOLUTIONS));

        // The listener on Data counts its callbacks. One comes on attach, after idle, and one per
        // change, so exactly 2 means the publish wrote all its paths in a single update. It is
        // removed before the assertion so later writes cannot add to the count.
        Listener data = new Listener();
        db().child("Data").addValueEventListener(data);
        idle();
        publish(solutions, "Use F = ma");
        db().child("Data").removeEventListener(data);
        assertEquals("one update under Data", 2, data.calls);
        // Only one solution exists at this point, so the first value under SOLUTIONS is the one
        // just published.
        Map<?, ?> text = (Map<?, ?>) ((Map<?, ?>) read(SOLUTIONS)).values().iterator().next();
        assertEquals("Use F = ma", text.get("solution"));
        assertEquals("teacher", text.get("from"));
        // Besides the solution itself, the publish flags HasSolutions, sets solutionExist on the
        // student's reply record and writes the doubt under SubjectWise with its id.
        assertEquals(true, read(HAS_SOLUTIONS));
        assertEquals(true, ((Map<?, ?>) read("Data/Doubts/DoubtReplies/stu1/d1")).get("solutionExist"));
        assertEquals("d1", ((Map<?, ?>) read("Data/Doubts/SubjectWise/class10/physics/d1")).get("doubtId"));

        create = openCreate(solutions);
        Button addImage = create.findViewById(R.id.create_doubt_sol_add_image_btn_id);
        addImage.performClick();
        idle();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "figure.jpg");
        // A 40 by 30 JPEG in the cache directory serves as the picked picture. The dialog tagged
        // "Select Image" is handed request code 1 with RESULT_OK, just as the picker would return
        // it.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        ((SelectPhotoDialog) create.getSupportFragmentManager().findFragmentByTag("Select Image"))
                .onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picture is handled off the main thread, so the looper is run for up to 100 rounds 50
        // ms apart, about 5 s, until the button turns into "Remove image".
        for (int i = 0; i < 100 && !"Remove image".contentEquals(addImage.getText()); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals("Remove image", addImage.getText().toString());
        assertEquals(View.VISIBLE, create.findViewById(R.id.create_doubt_sol_image_view_id).getVisibility());
        create.findViewById(R.id.create_doubt_sol_publish_btn_id).performClick();
        idle();

        Map<?, ?> image = null;
        // The text solution has no imageUrl, so the record carrying one is the picture solution.
        for (Object record : ((Map<?, ?>) read(SOLUTIONS)).values()) {
            if (((Map<?, ?>) record).get("imageUrl") != null) image = (Map<?, ?>) record;
        }
        File stored = new File(Uri.parse((String) image.get("imageUrl")).getPath());
        assertTrue(stored.isFile());
        // The uploaded file is stored under DoubtImages/Solutions plus the doubt path, named by
        // the solution id with a .jpg suffix.
        assertTrue(stored.getPath().endsWith("DoubtImages/Solutions/" + DOUBT_PATH + "/" + image.get("solutionId") + ".jpg"));

        RecyclerView list = freshRead(solutions).findViewById(R.id.doubt_sol_rec_view_id);
        // Ordered by time, the text solution comes first and the picture-only solution second,
        // with an empty row string since it has no text.
        assertEquals(List.of("Use F = ma|", ""), rows(list));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.single_doubt_teacher_solution_image_view_id).getVisibility());
    }

    /** A published solution, tapped and updated, shows only its new text on a fresh read. */
    @Test
    public void editedSolutionShowsNewTextOnFreshRead() {
        DoubtSolutionActivity solutions = publish(openSolutions(), "Old text");
        EditDoubtSolutionActivity edit = openEdit(solutions);
        EditText text = edit.findViewById(R.id.edit_doubt_sol_tx_id);
        // The edit screen opens pre-filled with the tapped solution's current text.
        assertEquals("Old text", text.getText().toString());
        text.setText("New text");
        edit.findViewById(R.id.edit_doubt_sol_publish_btn_id).performClick();
        idle();
        assertEquals("Solution updated", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());

        assertEquals(List.of("New text|"), rows(freshRead(solutions).findViewById(R.id.doubt_sol_rec_view_id)));
        Map<?, ?> records = (Map<?, ?>) read(SOLUTIONS);
        // Still one record after the update, and it keeps topicId t1, so updating replaced the
        // text without adding a record or dropping the other fields.
        assertEquals(1, records.size());
        assertEquals("t1", ((Map<?, ?>) records.values().iterator().next()).get("topicId"));
    }

    /** Deleting by long press, and from the edit screen's menu, leaves no solution and no "Answered" mark. */
    @Test
    public void deletedSolutionStaysGoneOnFreshRead() {
        DoubtSolutionActivity solutions = publish(openSolutions(), "First try");
        // doubtsScreen stays alive behind the solutions screens, so its row reflects the publish
        // without being reopened.
        assertTrue(doubtRow().contains("Answered"));
        RecyclerView list = solutions.findViewById(R.id.doubt_sol_rec_view_id);
        // The rows call lays out the list so that child 0 exists for the long press.
        rows(list);
        list.getChildAt(0).performLongClick();
        confirm();
        assertEquals("Solution deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), rows(list));
        assertEquals(Collections.emptyList(), rows(freshRead(solutions).findViewById(R.id.doubt_sol_rec_view_id)));
        // Removing the only solution clears HasSolutions, and the doubt row goes back from
        // "Answered" to "Add explanation".
        assertNull(read(HAS_SOLUTIONS));
        assertTrue(doubtRow().contains("Add explanation"));

        // publish is handed the screen returned by freshRead, so the second round starts from a
        // list that no longer holds the deleted solution.
        solutions = publish(solutions, "Second try");
        EditDoubtSolutionActivity edit = openEdit(solutions);
        Toolbar toolbar = edit.findViewById(R.id.edit_doubt_solution_toolbar_id);
        edit.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.common_menu_delete_btn_id));
        confirm();
        assertTrue(edit.isFinishing());
        assertEquals(Collections.emptyList(), rows(freshRead(solutions).findViewById(R.id.doubt_sol_rec_view_id)));
        assertNull(read(SOLUTIONS));
        assertNull(read(HAS_SOLUTIONS));
        assertTrue(doubtRow().contains("Add explanation"));
    }

    /** Rule: deleting one of three solutions, from the edit menu and then by long press, keeps the "Answered" mark. */
    @Test
    public void deletingSomeSolutionsKeepsTheAnsweredMark() {
        // Each publish returns a fresh solutions screen, which the next publish uses, leaving
        // three solutions.
        DoubtSolutionActivity solutions = publish(publish(publish(openSolutions(), "One"), "Two"), "Three");
        EditDoubtSolutionActivity edit = openEdit(solutions);
        Toolbar toolbar = edit.findViewById(R.id.edit_doubt_solution_toolbar_id);
        edit.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.common_menu_delete_btn_id));
        confirm();
        // After one deletion two solutions remain, and the HasSolutions flag must stay set because
        // the doubt still has answers.
        assertEquals(2, ((Map<?, ?>) read(SOLUTIONS)).size());
        assertEquals(true, read(HAS_SOLUTIONS));

        RecyclerView list = freshRead(solutions).findViewById(R.id.doubt_sol_rec_view_id);
        rows(list);
        list.getChildAt(0).performLongClick();
        confirm();
        assertEquals(1, ((Map<?, ?>) read(SOLUTIONS)).size());
        assertEquals(true, read(HAS_SOLUTIONS));
        assertTrue(doubtRow().contains("Answered"));
    }

    /** Signs in and goes home -> subject -> student -> the doubt's explanation button -> its solutions. */
    private DoubtSolutionActivity openSolutions() {
        // The student record lets the subject's students list show a row for stu1, and the doubt
        // record, under StudentWise, gives that student's doubts list its one row. Both carry the
        // ids of DOUBT_PATH.
        DoubtStudentModel student = new DoubtStudentModel();
        student.setUid("stu1");
        student.setName("Asha");
        student.setTime(1L);
        student.setOrderKey("1");
        put("Data/Doubts/Students/class10/physics/stu1", student);
        DoubtModel doubt = new DoubtModel();
        doubt.setClassId("class10");
        doubt.setSubjectId("physics");
        doubt.setChapterId("ch1");
        doubt.setTopicId("t1");
        doubt.setVideoId("v1");
        doubt.setUid("stu1");
        doubt.setDoubtId("d1");
        doubt.setDoubt("Why does the ball fall?");
        doubt.setTime(1L);
        doubt.setOrderKey("1");
        put("Data/Doubts/StudentWise/class10/physics/stu1/d1", doubt);

        DoubtStudentsActivity students = openSubject();
        tapFirstRow(students.findViewById(R.id.doubt_students_rec_view_id));
        // The doubts screen is kept in a field so that doubtRow can read its live row after later
        // changes.
        doubtsScreen = follow(students, SingleStudentDoubtsActivity.class);
        RecyclerView doubts = doubtsScreen.findViewById(R.id.single_student_doubt_rec_view_id);
        rows(doubts);
        doubts.getChildAt(0).findViewById(R.id.single_doubt_view_explanation_btn_id).performClick();
        return follow(doubtsScreen, DoubtSolutionActivity.class);
    }

    /**
     * The rows call comes first so that child 0 is laid out before it is clicked.
     */
    private static void tapFirstRow(RecyclerView list) {
        rows(list);
        list.getChildAt(0).performClick();
    }

    private String doubtRow() {
        // Row 0 is the only doubt seeded by openSolutions.
        return rows(doubtsScreen.findViewById(R.id.single_student_doubt_rec_view_id)).get(0);
    }

    private static CreateDoubtSolutionActivity openCreate(DoubtSolutionActivity solutions) {
        solutions.findViewById(R.id.doubt_sol_create_doubt_sol_btn_id).performClick();
        return follow(solutions, CreateDoubtSolutionActivity.class);
    }

    /** Publishes a text solution from the create screen and returns a fresh read of the solutions. */
    private static DoubtSolutionActivity publish(DoubtSolutionActivity solutions, String text) {
        // Opening create, filling the text and clicking publish must end in the "Solution
        // Published" toast and a finishing create screen before a fresh list is built.
        CreateDoubtSolutionActivity create = openCreate(solutions);
        ((EditText) create.findViewById(R.id.create_doubt_sol_tx_id)).setText(text);
        create.findViewById(R.id.create_doubt_sol_publish_btn_id).performClick();
        idle();
        assertEquals("Solution Published", ShadowToast.getTextOfLatestToast());
        assertTrue(create.isFinishing());
        return freshRead(solutions);
    }

    /** Taps the first (teacher) row and follows it to the edit screen. */
    private static EditDoubtSolutionActivity openEdit(DoubtSolutionActivity solutions) {
        tapFirstRow(solutions.findViewById(R.id.doubt_sol_rec_view_id));
        EditDoubtSolutionActivity edit = follow(solutions, EditDoubtSolutionActivity.class);
        // The edit screen must receive the tapped solution as the serializable "doubtModel" extra.
        assertNotNull(edit.getIntent().getSerializableExtra("doubtModel"));
        return edit;
    }

    /** A new solutions screen with the same intent, following the restart it asks for after a publish. */
    private static DoubtSolutionActivity freshRead(DoubtSolutionActivity solutions) {
        // The new screen is built from the old screen's intent, so it reads the same doubt. If it
        // finishes at once, the screen it starts in its place is followed and returned instead.
        DoubtSolutionActivity fresh = Robolectric.buildActivity(DoubtSolutionActivity.class, solutions.getIntent()).setup().get();
        idle();
        return fresh.isFinishing() ? follow(fresh, DoubtSolutionActivity.class) : fresh;
    }

    private static void confirm() {
        // Clicks the positive button of the most recent alert dialog, which is the delete
        // confirmation in these tests, and then runs the looper so the deletion's work completes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Sets the image URL on top of the four-argument overload. Passing "" gives a record with an
     * empty image, as used for the rows that must hide their parts.
     */
    private static DoubtSolutionModel solution(String id, String text, long time, String from, String imageUrl) {
        DoubtSolutionModel model = solution(id, text, time, from);
        model.setImageUrl(imageUrl);
        return model;
    }

    /**
     * Fills every id from DOUBT_PATH so that seeded records match the doubt that openSolutions
     * opens. imageUrl stays unset.
     */
    private static DoubtSolutionModel solution(String id, String text, long time, String from) {
        DoubtSolutionModel model = new DoubtSolutionModel();
        model.setSolutionId(id);
        model.setSolution(text);
        model.setTime(time);
        model.setFrom(from);
        model.setClassId("class10");
        model.setSubjectId("physics");
        model.setChapterId("ch1");
        model.setTopicId("t1");
        model.setVideoId("v1");
        model.setUid("stu1");
        model.setDoubtId("d1");
        return model;
    }

    /** Keeps what a location last held and how often it was told. */
    private static class Listener implements ValueEventListener {
        /**
         * Only calls is read by the tests. value keeps the last snapshot for inspection.
         */
        Object value;
        int calls;

        @Override
        public void onDataChange(@NonNull DataSnapshot snapshot) {
            value = snapshot.getValue();
            calls++;
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {
        }
    }
}
