/*
 * Drives the instructor's doubt screens end to end under Robolectric: each test writes students or
 * doubts at paths built from CLASS and SUBJECT, opens the subject through openSubject, and checks
 * the row texts the lists show after layout and idle. Helpers at the end build the data, walk
 * between screens, and wait for or rule out the download toast. Paging checks depend on rows()
 * laying out every row so the list reaches its end, and on idle() answering the next page's read.
 * Row-reuse checks use firstRowBoundAgainAtThird to show a recycled view drops its earlier doubt's
 * name, title and live mark.
 */
package com.quanetix.gpinstructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quanetix.gpinstructor.general_activities.DoubtSolutionActivity;
import com.quanetix.gpinstructor.general_activities.DoubtStudentsActivity;
import com.quanetix.gpinstructor.general_activities.SearchDoubtsActivity;
import com.quanetix.gpinstructor.general_activities.SetDateActivity;
import com.quanetix.gpinstructor.general_activities.SingleStudentDoubtsActivity;
import com.quanetix.gpinstructor.general_fragments.DoubtStudentsFragment;
import com.quanetix.gpinstructor.models.DoubtModel;
import com.quanetix.gpinstructor.models.DoubtStudentModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** A subject's students, one student's doubts, downloads and the date search. */
@RunWith(RobolectricTestRunner.class)
public class DoubtsTest extends AppTestBase {

    private static final String CLASS = "class10", SUBJECT = "physics";
    private static final String STUDENTS = "Data/Doubts/Students/" + CLASS + "/" + SUBJECT;
    private static final String STUDENT_WISE = "Data/Doubts/StudentWise/" + CLASS + "/" + SUBJECT;
    /**
     * Matches the chapter, topic and video that doubt() sets by default, so HasSolutions and
     * TopicVideos paths built from it point at those doubts.
     */
    private static final String VIDEO = CLASS + "/" + SUBJECT + "/ch1/tp1/v1";
    /**
     * Base time in milliseconds; students and doubts are placed at whole minutes after it so their
     * order is known.
     */
    private static final long T0 = 1_700_000_000_000L;

    /** Pages of 10 students, newest first; the next page merges once it is read, after the 5th row from the end binds. */
    @Test
    public void studentsListInPagesOfTenAndSavesMessagingToken() {
        // Twenty-five students give two full pages of ten and a short third page of five.
        for (int i = 1; i <= 25; i++) {
            putStudent(i);
        }
        DoubtStudentsActivity students = openSubject();
        RecyclerView list = students.findViewById(R.id.doubt_students_rec_view_id);

        // One layout binds the first page only; the next page's read has started but is not
        // answered until idle.
        List<String> firstPage = rows(list);
        assertEquals(names(25, 16), firstColumn(firstPage));
        // The leading space is part of the pattern because the row's time text is compared as
        // shown; student 25 asked at T0 + 25 minutes.
        String time = new SimpleDateFormat(" h:mm a, EEE, d MMM yyyy", Locale.US).format(new Date(T0 + 25 * 60_000L));
        assertEquals("Student 25|" + time + "|Read|", firstPage.get(0));

        // Each idle answers one more page read: the first adds Student 15 down to 7 (nine new
        // rows), the next adds 6 down to 1.
        idle();
        assertEquals(names(25, 7), firstColumn(rows(list)));
        idle();
        assertEquals(names(25, 1), firstColumn(rows(list)));
        // The messaging token read back from the InstructorTokens path under the signed-in uid
        // must equal the one the library hands out.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                read("InstructorTokens/" + CLASS + "/" + SUBJECT + "/" + FirebaseAuth.getInstance().getCurrentUser().getUid()));

        // DoubtStudentsFragment, the same list under another name, merges its next page as read too.
        DoubtStudentsFragment fragment = new DoubtStudentsFragment();
        // The fragment gets the activity's own extras so it reads the same class and subject.
        fragment.setArguments(students.getIntent().getExtras());
        // commitNow creates the fragment's view at once, so getView below is not null.
        students.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        RecyclerView fragmentList = fragment.getView().findViewById(R.id.doubt_students_rec_view_id);
        assertEquals(names(25, 16), firstColumn(rows(fragmentList)));
        idle();
        assertEquals(names(25, 7), firstColumn(rows(fragmentList)));

        // Opened again once signed out, the screen takes the token and saves nothing.
        AuthUI.getInstance().signOut(students);
        Robolectric.buildActivity(DoubtStudentsActivity.class, students.getIntent()).setup();
        // The test passes as long as building and idling this screen signed out throws nothing.
        idle();
    }

    /** The row's checkbox marks the student read, then unread. */
    @Test
    public void readCheckboxMarksStudentReadThenUnread() {
        putStudent(1);
        DoubtStudentsActivity students = openSubject();
        RecyclerView list = students.findViewById(R.id.doubt_students_rec_view_id);
        // Laying out binds the first row so its checkbox can be found; putStudent sets no read
        // flag, so it starts unchecked.
        rows(list);
        CheckBox box = list.getChildAt(0).findViewById(R.id.single_doubt_student_read_btn_id);
        assertFalse(box.isChecked());

        box.performClick();
        idle();
        // Reading the path back checks the database itself, not only the checkbox's own state.
        assertEquals(true, read(STUDENTS + "/s1/read"));
        assertTrue(box.isChecked());

        box.performClick();
        idle();
        assertEquals(false, read(STUDENTS + "/s1/read"));
        assertFalse(box.isChecked());
    }

    /** A student's doubts with phone and video name; the explanation button follows HasSolutions live and opens the solutions. */
    @Test
    public void studentDoubtsShowPhoneVideoAndLiveAnsweredButton() {
        putStudent(1);
        // Phone and video name live at separate paths, so the screen must read both for the row
        // and app bar to show them.
        put("MyAccount/s1/phone", "9876543210");
        put("Data/Videos/TopicVideos/" + VIDEO + "/videoName", "Refraction");
        put(STUDENT_WISE + "/s1/d1", doubt("d1", "Why does light bend?", T0, null));
        SingleStudentDoubtsActivity single = openStudent(openSubject());

        assertEquals("Student 1", ((TextView) single.findViewById(R.id.appbar_two_top_view_id)).getText().toString());
        assertEquals("9876543210", ((TextView) single.findViewById(R.id.appbar_two_bottom_view_id)).getText().toString());
        RecyclerView list = single.findViewById(R.id.single_student_doubt_rec_view_id);
        String time = new SimpleDateFormat("h:mm a, EEE, d MMM yyyy", Locale.US).format(new Date(T0));
        // No Download entry because this doubt has a null image URL; compare the search test,
        // where a doubt with an image shows one.
        assertEquals(List.of("Student 1|" + time + "||Refraction|Why does light bend?|Add explanation|Solved|"), shown(list));

        Button explain = list.getChildAt(0).findViewById(R.id.single_doubt_view_explanation_btn_id);
        // The live mark is the presence of a value at video path / uid / doubt id.
        String hasSolution = "Data/Doubts/HasSolutions/" + VIDEO + "/s1/d1";
        put(hasSolution, true);
        assertEquals("Answered", explain.getText().toString());
        // Removing the value, not setting it false, must turn the button back.
        db().child(hasSolution).removeValue();
        idle();
        assertEquals("Add explanation", explain.getText().toString());

        explain.performClick();
        Intent next = shadowOf(single).getNextStartedActivity();
        assertEquals(DoubtSolutionActivity.class.getName(), next.getComponent().getClassName());
        // The tapped doubt travels as the serialized "doubtModel" extra.
        assertEquals("d1", ((DoubtModel) next.getSerializableExtra("doubtModel")).getDoubtId());
    }

    /** Rules: a student's doubts come in pages; a row bound again shows no title and no live mark of its last doubt. */
    @Test
    public void studentDoubtsPageAndRowsBoundAgainShowOnlyTheirOwnDoubt() {
        putStudent(1);
        put("Data/Videos/TopicVideos/" + VIDEO + "/videoName", "Refraction");
        for (int i = 1; i <= 15; i++) {
            // Zero-padded ids keep d01 to d15 in text order; doubt i asked at base time + i
            // minutes.
            DoubtModel doubt = doubt(String.format(Locale.US, "d%02d", i), "Doubt " + i, T0 + i * 60_000L, null);
            // Only d15, the newest and so row 0, uses v1, the only video with a name.
            doubt.setVideoId(i == 15 ? "v1" : "v2");
            put(STUDENT_WISE + "/s1/" + doubt.getDoubtId(), doubt);
        }
        RecyclerView list = openStudent(openSubject()).findViewById(R.id.single_student_doubt_rec_view_id);
        // Fifteen rows after one idle shows the second page of five merged.
        assertEquals(15, shown(list).size());

        // The view that showed d15 now shows d13, whose v2 video has no name, so an empty title
        // proves the old one was cleared.
        View newest = firstRowBoundAgainAtThird(list);
        assertEquals("", ((TextView) newest.findViewById(R.id.single_doubt_video_name_view_id)).getText().toString());
        // Marking d15 answered must not touch the view, since it now belongs to d13.
        put("Data/Doubts/HasSolutions/" + VIDEO + "/s1/d15", true);
        assertEquals("Add explanation", ((Button) newest.findViewById(R.id.single_doubt_view_explanation_btn_id)).getText().toString());
    }

    /** The doubt's checkbox marks it solved, then unsolved. */
    @Test
    public void solvedCheckboxMarksDoubtSolvedThenUnsolved() {
        putStudent(1);
        put(STUDENT_WISE + "/s1/d1", doubt("d1", "Why does light bend?", T0, null));
        SingleStudentDoubtsActivity single = openStudent(openSubject());
        RecyclerView list = single.findViewById(R.id.single_student_doubt_rec_view_id);
        // Binds the row so the solved checkbox can be found.
        rows(list);
        CheckBox solved = list.getChildAt(0).findViewById(R.id.single_mark_as_solved_checkbox_id);

        solved.performClick();
        idle();
        // Read back from the student-wise doubt, the same node the row was built from.
        assertEquals(true, read(STUDENT_WISE + "/s1/d1/solved"));
        assertTrue(solved.isChecked());

        solved.performClick();
        idle();
        assertEquals(false, read(STUDENT_WISE + "/s1/d1/solved"));
        assertFalse(solved.isChecked());
    }

    /** A doubt's image is downloaded as a JPEG into Pictures/Gyan Panda. */
    @Test
    public void downloadButtonSavesDoubtImageUnderPictures() throws Exception {
        putStudent(1);
        // A doubt with an image, so its row shows the download button.
        put(STUDENT_WISE + "/s1/d1", doubt("d1", "See the figure", T0, imageUrl()));
        SingleStudentDoubtsActivity single = openStudent(openSubject());
        RecyclerView list = single.findViewById(R.id.single_student_doubt_rec_view_id);
        rows(list);

        Button download = list.getChildAt(0).findViewById(R.id.single_doubt_download_btn_id);
        assertEquals(View.VISIBLE, download.getVisibility());
        // Files already in the folder from earlier tests are listed first so only the new one is
        // counted.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Gyan Panda");
        List<String> before = folder.exists() ? List.of(folder.list()) : List.of();
        downloadAndWaitForToast(download);
        List<File> saved = new ArrayList<>();
        for (File file : folder.listFiles()) {
            if (!before.contains(file.getName())) {
                saved.add(file);
            }
        }
        // Exactly one new file, with a jpg name and some bytes, though the source image is a PNG.
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getName().endsWith(".jpg"));
        assertTrue(saved.get(0).length() > 0);

        downloadFailsWithAFileInPlaceOfTheFolder(download);
    }

    /** The date picked in SetDateActivity lists the subject's doubts from that day on. */
    @Test
    public void searchDoubtsFromPickedDateListsOnlyLaterDoubts() throws Exception {
        DoubtStudentsActivity students = openSubject();
        // Month index 2 is March, so this is local midnight of 10 March 2024.
        long day = new GregorianCalendar(2024, 2, 10).getTimeInMillis();
        String subjectWise = "Data/Doubts/SubjectWise/" + CLASS + "/" + SUBJECT;
        put("MyAccount/s1/name", "Asha");
        put("Data/Videos/TopicVideos/" + VIDEO + "/videoName", "Refraction");
        // d0 one hour before the day, d1 one hour into it, d2 two days later; d2 is written before
        // d1 so insertion order cannot explain the result.
        put(subjectWise + "/d0", doubt("d0", "Asked the day before", day - 3_600_000L, null));
        put(subjectWise + "/d2", doubt("d2", "Asked two days later", day + 2 * 86_400_000L, null));
        put(subjectWise + "/d1", doubt("d1", "Asked that morning", day + 3_600_000L, imageUrl()));

        RecyclerView list = search(students, 10).findViewById(R.id.search_subject_doubt_rec_view_id);
        SimpleDateFormat format = new SimpleDateFormat("h:mm a, EEE, d MMM yyyy", Locale.US);
        // d0 is left out and d1 comes before d2, earliest first; only d1 has an image, so only its
        // row ends with Download; Asha comes from MyAccount/s1/name.
        assertEquals(List.of(
                "Asha|" + format.format(new Date(day + 3_600_000L)) + "||Refraction|Asked that morning|Add explanation|Download|",
                "Asha|" + format.format(new Date(day + 2 * 86_400_000L)) + "||Refraction|Asked two days later|Add explanation|"),
                shown(list));

        downloadAndWaitForToast(list.getChildAt(0).findViewById(R.id.single_doubt_download_btn_id));
        // The same row's button is used again, this time with the folder blocked by a file.
        downloadFailsWithAFileInPlaceOfTheFolder(list.getChildAt(0).findViewById(R.id.single_doubt_download_btn_id));
    }

    /** Rules: found doubts come in pages; a row bound again shows no name, title or live mark of its last doubt. */
    @Test
    public void searchPagesAndRowsBoundAgainShowOnlyTheirOwnDoubt() {
        DoubtStudentsActivity students = openSubject();
        long day = new GregorianCalendar(2024, 2, 10).getTimeInMillis();
        put("MyAccount/s1/name", "Asha");
        put("Data/Videos/TopicVideos/" + VIDEO + "/videoName", "Refraction");
        for (int i = 1; i <= 15; i++) {
            // Fifteen doubts a minute apart from midnight; only d01 belongs to s1 (named) and v1
            // (titled).
            DoubtModel doubt = doubt(String.format(Locale.US, "d%02d", i), "Doubt " + i, day + i * 60_000L, null);
            doubt.setUid(i == 1 ? "s1" : "s2");
            doubt.setVideoId(i == 1 ? "v1" : "v2");
            put("Data/Doubts/SubjectWise/" + CLASS + "/" + SUBJECT + "/" + doubt.getDoubtId(), doubt);
        }
        // All fifteen are after the picked day, so all are found across two pages.
        RecyclerView list = search(students, 10).findViewById(R.id.search_subject_doubt_rec_view_id);
        assertEquals(15, shown(list).size());

        // Row 0 is d01, earliest first; its view rebound at position 2 shows d03, from s2 and v2,
        // which have no name or title.
        View first = firstRowBoundAgainAtThird(list);
        assertEquals("", ((TextView) first.findViewById(R.id.single_doubt_profile_name_view_id)).getText().toString());
        assertEquals("", ((TextView) first.findViewById(R.id.single_doubt_video_name_view_id)).getText().toString());
        // Marking d01 answered must leave the view, now d03's, as it is.
        put("Data/Doubts/HasSolutions/" + VIDEO + "/s1/d01", true);
        assertEquals("Add explanation", ((Button) first.findViewById(R.id.single_doubt_view_explanation_btn_id)).getText().toString());
    }

    /** Goes through the subject's search item and SetDateActivity with this day of March 2024. */
    private static SearchDoubtsActivity search(DoubtStudentsActivity students, int day) {
        // Search is reached from the subject's menu item, then SetDateActivity.
        shadowOf(students).clickMenuItem(R.id.subject_home_search_doubt_btn_id);
        SetDateActivity setDate = follow(students, SetDateActivity.class);
        setDate.findViewById(R.id.set_date_date_select_btn_id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 2 again, so the dialog holds day of March 2024.
        picker.updateDate(2024, 2, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The label shows the month 1-based: day 10 gives "10-3-2024".
        assertEquals(day + "-3-2024", ((TextView) setDate.findViewById(R.id.set_date_date_view_btn_id)).getText().toString());
        return follow(setDate, SearchDoubtsActivity.class);
    }

    /** Taps the first student row. */
    private static SingleStudentDoubtsActivity openStudent(DoubtStudentsActivity students) {
        RecyclerView list = students.findViewById(R.id.doubt_students_rec_view_id);
        // Lays out the list so row 0 exists to be clicked.
        rows(list);
        list.getChildAt(0).performClick();
        return follow(students, SingleStudentDoubtsActivity.class);
    }

    /** Student i asked at T0 + i minutes; the orderKey is fixed-width like CreateOrderKey's, newest first. */
    private static void putStudent(int i) {
        DoubtStudentModel student = new DoubtStudentModel();
        student.setUid("s" + i);
        student.setName("Student " + i);
        // Student i asked at T0 + i minutes, so a higher i is newer.
        student.setTime(T0 + i * 60_000L);
        // Subtracting from thirteen nines reverses time order: student 1 at 1700000060000 gets
        // 8299999939999, student 25 gets 8299998499999, which sorts first.
        student.setOrderKey(String.format(Locale.US, "%013d", 9999999999999L - student.getTime()));
        put(STUDENTS + "/s" + i, student);
    }

    private static DoubtModel doubt(String id, String text, long time, String imageUrl) {
        DoubtModel doubt = new DoubtModel();
        doubt.setDoubtId(id);
        doubt.setDoubt(text);
        doubt.setTime(time);
        doubt.setImageUrl(imageUrl);
        // Defaults place each doubt under student s1 and the video at VIDEO; tests override uid or
        // video where needed.
        doubt.setUid("s1");
        doubt.setClassId(CLASS);
        doubt.setSubjectId(SUBJECT);
        doubt.setChapterId("ch1");
        doubt.setTopicId("tp1");
        doubt.setVideoId("v1");
        // Same reversed-time key as putStudent, so newer doubts get smaller keys.
        doubt.setOrderKey(String.format(Locale.US, "%013d", 9999999999999L - time));
        return doubt;
    }

    /** A file: Uri of a small real PNG. */
    private static String imageUrl() throws Exception {
        File png = File.createTempFile("doubt", ".png");
        png.deleteOnExit();
        // ImageIO writes an 8 by 6 image of the default black pixels through the JVM, not Android.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
        // A file: Uri string the app's image load can open.
        return android.net.Uri.fromFile(png).toString();
    }

    private static void downloadAndWaitForToast(View download) throws InterruptedException {
        download.performClick();
        // Up to 100 rounds of idle plus 50 ms, about five seconds, until the toast text appears;
        // the download finishes off the main looper.
        for (int i = 0; i < 100 && !"Image downloaded".equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals("Image downloaded", ShadowToast.getTextOfLatestToast());
    }

    /** With a file where the Pictures folder is, the download is not reported (its image load is given 2 s). */
    private static void downloadFailsWithAFileInPlaceOfTheFolder(View download) throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Gyan Panda");
        // The folder must be empty before delete can remove it.
        for (File file : folder.listFiles()) {
            assertTrue(file.delete());
        }
        // A plain file with the folder's name keeps the save from making the folder.
        assertTrue(folder.delete() && folder.createNewFile());
        try {
            int toasts = ShadowToast.shownToastCount();
            download.performClick();
            // Forty rounds of 50 ms give the image load the two seconds the comment above names.
            for (int i = 0; i < 40; i++) {
                idle();
                Thread.sleep(50);
            }
            // No new toast of any kind within that time.
            assertEquals(toasts, ShadowToast.shownToastCount());
        } finally {
            // Removes the blocking file so later downloads can make the folder again.
            assertTrue(folder.delete());
        }
    }

    /** Shows the list one row at a time; the first row's view is bound again at the third, and its reads answered. */
    private static View firstRowBoundAgainAtThird(RecyclerView list) {
        // rowAt sets the cache size to 0, so the view scrolled past is recycled for position 2.
        View first = rowAt(list, 0);
        rowAt(list, 1);
        assertSame(first, rowAt(list, 2));
        // Lets the reads started for the rebound row answer before the caller checks it.
        idle();
        return first;
    }

        /** The rows once the reads they start (name, video name) have answered. */
    private static List<String> shown(RecyclerView list) {
        // The first layout binds rows and starts their name and video reads, idle answers them,
        // the second layout reads the filled text.
        rows(list);
        idle();
        return rows(list);
    }

    /**
     * Counts down both ends included: names(25, 16) gives ten names, Student 25 first.
     */
    private static List<String> names(int from, int to) {
        List<String> names = new ArrayList<>();
        for (int i = from; i >= to; i--) {
            names.add("Student " + i);
        }
        return names;
    }

    private static List<String> firstColumn(List<String> rows) {
        List<String> first = new ArrayList<>();
        for (String row : rows) {
            // The bar is escaped because split takes a regex: "Student 25|..." gives "Student 25".
            first.add(row.split("\\|")[0]);
        }
        return first;
    }
}
