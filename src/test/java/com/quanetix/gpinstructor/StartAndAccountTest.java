/*
 * Checks the start-up, sign-in, home and account screens on Robolectric, using the signIn, put,
 * read and follow helpers to seed data and to track which screen each action opens. Each test
 * signs in first, then reaches its screen through the home toolbar menu or the account screen,
 * just as a user would. forgetStarts empties the record of started activities, so a later check of
 * "nothing started" sees only what came after. The account-edit tests also wait for the picked
 * photo to be turned into bytes, polling a private field of EditAccountActivity, before saving.
 */
package com.quanetix.gpinstructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.quanetix.gpinstructor.extra_activities.AboutActivity;
import com.quanetix.gpinstructor.extra_activities.ContactActivity;
import com.quanetix.gpinstructor.extra_activities.EditAccountActivity;
import com.quanetix.gpinstructor.extra_activities.ManageAccountActivity;
import com.quanetix.gpinstructor.extra_activities.PrivacyPolicyActivity;
import com.quanetix.gpinstructor.extra_activities.TermsConditionsActivity;
import com.quanetix.gpinstructor.extra_fragments.SelectPhotoDialog;
import com.quanetix.gpinstructor.general_activities.DoubtStudentsActivity;
import com.quanetix.gpinstructor.general_activities.HomeActivity;
import com.quanetix.gpinstructor.general_activities.MainActivity;
import com.quanetix.gpinstructor.models.SubjectModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest extends AppTestBase {

    private static final String EMAIL = "teacher@example.com";
    /**
     * The action of the AuthUI sign-in intent identifies a sign-in request among started
     * activities without comparing whole intents.
     */
    private static final String SIGN_IN = AuthUI.getInstance().createSignInIntentBuilder().build().getAction();

    /** Signing in leads home; a signed-in start skips sign-in; home without a user goes to MainActivity. */
    @Test
    public void signInLeadsHomeAndStartFollowsTheSignedInUser() {
        HomeActivity first = signIn(EMAIL);
        assertEquals(EMAIL, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // Clears the starts left over from sign-in so that the assertNull below sees only what the
        // new MainActivity starts.
        forgetStarts(first);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        follow(again, HomeActivity.class);
        // follow has already taken the HomeActivity start, so any further start would be a second,
        // unwanted sign-in request.
        assertNull("a signed-in start asked for sign-in", shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());

        FirebaseAuth.getInstance().signOut();
        // Without a signed-in user, home finishes at once and starts MainActivity, which asks for
        // sign-in with a for-result start.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(home.isFinishing());
        MainActivity main = follow(home, MainActivity.class);
        ShadowActivity.IntentForResult signInRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SIGN_IN, signInRequest.intent.getAction());
        forgetStarts(main);
        // Feeding back RESULT_CANCELED with the same request code must not start home or anything
        // else.
        shadowOf(main).callOnActivityResult(signInRequest.requestCode, Activity.RESULT_CANCELED, null);
        assertNull("a cancelled sign-in went on", shadowOf(main).getNextStartedActivity());
    }

    /** Home lists my subjects by name, a row opens that subject, the menu opens account and contact. */
    @Test
    public void homeListsSubjectsOpensOneAndMenuOpensAccountAndContact() {
        HomeActivity home = signIn(EMAIL);
        putSubject("physics", "Physics");
        putSubject("chemistry", "Chemistry");
        // A subject stored under another uid must not appear in this teacher's list.
        put("Instructors/Subjects/someone-else/biology", subject("biology", "Biology"));

        RecyclerView list = home.findViewById(R.id.home_rec_view_id);
        // Physics is stored first but Chemistry is listed first; both the keys and the names sort
        // alphabetically in that order.
        assertEquals(Arrays.asList("Chemistry|", "Physics|"), rows(list));

        // Child 1 is Physics, and the subject screen must show that name in its toolbar.
        list.getChildAt(1).performClick();
        DoubtStudentsActivity doubts = follow(home, DoubtStudentsActivity.class);
        assertEquals("Physics", ((TextView) doubts.findViewById(R.id.single_toolbar_view_id)).getText().toString());

        Toolbar toolbar = home.findViewById(R.id.home_toolbar_id);
        home.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.home_manage_account_btn_id));
        follow(home, ManageAccountActivity.class);
        home.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.home_contact_btn_id));
        follow(home, ContactActivity.class);
    }

    /** My account shows the stored name and email; log out removes my token, signs out and restarts. */
    @Test
    public void accountShowsNameAndEmailAndLogOutRemovesTokenAndSignsOut() {
        HomeActivity home = signIn(EMAIL);
        String uid = uid();
        put("Instructors/Account/" + uid + "/name", "Asha Rao");
        put("Tokens/" + uid, "device-token");
        // A second token under another uid must survive log out, which shows that only the current
        // user's token is removed.
        put("Tokens/other-uid", "other-token");
        ManageAccountActivity account = openAccount(home);

        assertEquals("Asha Rao", text(account, R.id.manage_account_user_name_tv_id));
        assertEquals(EMAIL, text(account, R.id.manage_account_user_email_tv_id));

        account.findViewById(R.id.manage_account_log_out_tv_id).performClick();
        // The confirmation is an androidx AlertDialog, fetched as the latest dialog and cast, so
        // its message and positive button can be reached.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to log out?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(read("Tokens/" + uid));
        assertEquals("other-token", read("Tokens/other-uid"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        MainActivity main = follow(account, MainActivity.class);
        assertTrue(account.isFinishing());
        assertEquals(SIGN_IN, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    /** Edit loads my record, takes a picked photo, uploads it and writes the record, then opens home. */
    @Test
    public void editAccountUploadsPickedPhotoAndWritesRecord() throws Exception {
        HomeActivity home = signIn(EMAIL);
        Map<String, Object> stored = new HashMap<>();
        stored.put("name", "Asha Rao");
        stored.put("district", "Pune");
        stored.put("state", "Maharashtra");
        stored.put("phone", "9876543210");
        // A field the edit form does not handle must be gone after saving, which shows the save
        // writes a whole new record instead of merging into the old one.
        stored.put("extra", "dropped on save");
        put("Instructors/Account/" + uid(), stored);
        EditAccountActivity edit = openEditAccount(home);

        assertEquals("Asha Rao", field(edit, R.id.edit_info_main_name_tx_id).getText().toString());
        assertEquals("Pune", field(edit, R.id.edit_info_main_district_tx_id).getText().toString());
        assertEquals("Maharashtra", field(edit, R.id.edit_info_main_state_tx_id).getText().toString());
        assertEquals("9876543210", field(edit, R.id.edit_info_main_phone_tx_id).getText().toString());

        edit.findViewById(R.id.edit_info_main_profile_pic_id).performClick();
        idle();
        SelectPhotoDialog dialog = (SelectPhotoDialog) edit.getSupportFragmentManager().findFragmentByTag("Select Image");
        // Choosing gallery starts an ACTION_PICK for result on the external image store. The test
        // answers that same intent with the file from writePhoto.
        dialog.getView().findViewById(R.id.dialog_select_photo_gallery_id).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writePhoto())));
        idle();
        waitForPhotoBytes(edit);

        // "new DELHI" is stored as "New Delhi": each word gets a capital first letter and the rest
        // of the word in lower case.
        field(edit, R.id.edit_info_main_district_tx_id).setText("new DELHI");
        edit.findViewById(R.id.edit_info_main_next_btn_id).performClick();
        idle();

        follow(edit, HomeActivity.class);
        @SuppressWarnings("unchecked")
        Map<String, Object> record = (Map<String, Object>) read("Instructors/Account/" + uid());
        assertEquals("Asha Rao", record.get("name"));
        assertEquals("New Delhi", record.get("district"));
        assertEquals("Maharashtra", record.get("state"));
        assertEquals("9876543210", record.get("phone"));
        assertEquals(uid(), record.get("uid"));
        // The saved record gains the uid and a 13-digit orderKey, neither of which the form shows.
        assertTrue(((String) record.get("orderKey")).matches("\\d{13}"));
        assertFalse(record.containsKey("extra"));
        File uploaded = new File(Uri.parse((String) record.get("profileImageUrl")).getPath());
        assertTrue(uploaded.getPath().endsWith("ProfilePic/" + uid() + "/" + uid() + ".jpg"));
        // The uploaded file is stored under ProfilePic by uid, named by the uid with a .jpg
        // suffix, and it decodes as an image 64 pixels wide.
        assertEquals(64, BitmapFactory.decodeFile(uploaded.getPath()).getWidth());
    }

    /** The save refuses the fields in the code's order and writes nothing. */
    @Test
    public void editAccountRefusesFieldsInOrder() {
        EditAccountActivity edit = openEditAccount(signIn(EMAIL));
        forgetStarts(edit);
        // With no stored record the name field starts as "teacher", the part of EMAIL before '@'.
        assertEquals("teacher", field(edit, R.id.edit_info_main_name_tx_id).getText().toString());

        // Each row holds name, district, state and phone, plus the expected toast. The last two
        // rows show the checks' order. With state "u" and no phone, the toast is "Phone number
        // required". Once the phone is "98765", the toast becomes "State name is too short". So
        // the phone's presence is checked before the state's length.
        String[][] steps = {
                {"", "", "", "", "Please enter your name"},
                {"Asha", "", "", "", "Please enter your district"},
                {"Asha", "a", "", "", "District name is too short"},
                {"Asha", "Pune", "", "", "Please enter your state"},
                {"Asha", "Pune", "u", "", "Phone number required"},
                {"Asha", "Pune", "u", "98765", "State name is too short"},
        };
        for (String[] step : steps) {
            field(edit, R.id.edit_info_main_name_tx_id).setText(step[0]);
            field(edit, R.id.edit_info_main_district_tx_id).setText(step[1]);
            field(edit, R.id.edit_info_main_state_tx_id).setText(step[2]);
            field(edit, R.id.edit_info_main_phone_tx_id).setText(step[3]);
            edit.findViewById(R.id.edit_info_main_next_btn_id).performClick();
            idle();
            assertEquals(step[4], ShadowToast.getTextOfLatestToast());
        }
        // After every refused save, nothing is written, nothing is started and the edit screen
        // stays open.
        assertNull(read("Instructors/Account/" + uid()));
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertFalse(edit.isFinishing());
    }

    /** Contact shows the fields of Others/Contact/GyanPanda. */
    @Test
    public void contactShowsStoredDetails() {
        HomeActivity home = signIn(EMAIL);
        Map<String, Object> contact = new HashMap<>();
        contact.put("whatsAppNo", "+91 90000 00001");
        contact.put("phone", "+91 80000 00002");
        contact.put("email", "help@gyanpanda.example");
        contact.put("address", "12 MG Road, Pune");
        put("Others/Contact/GyanPanda", contact);

        Toolbar toolbar = home.findViewById(R.id.home_toolbar_id);
        home.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.home_contact_btn_id));
        ContactActivity screen = follow(home, ContactActivity.class);

        assertEquals("+91 90000 00001", text(screen, R.id.contact_whats_app_no_view_id));
        assertEquals("+91 80000 00002", text(screen, R.id.contact_phone_no_view_id));
        assertEquals("help@gyanpanda.example", text(screen, R.id.contact_email_view_id));
        assertEquals("12 MG Road, Pune", text(screen, R.id.contact_address_view_id));
    }

    /** About, Privacy and Terms open from my account, each showing its own text. */
    @Test
    public void aboutPrivacyAndTermsShowTheirOwnText() {
        HomeActivity home = signIn(EMAIL);
        put("Others/About/GPInstructor", "About text");
        put("Others/PrivacyPolicy/GPInstructor", "Privacy text");
        put("Others/TermsConditions/GPInstructor", "Terms text");
        ManageAccountActivity account = openAccount(home);

        account.findViewById(R.id.manage_account_about_tv_id).performClick();
        // All three screens show their text in the same view id, so the check depends only on
        // which record each one reads.
        assertEquals("About text", text(follow(account, AboutActivity.class), R.id.privacy_policy_view_id));
        account.findViewById(R.id.manage_account_privacy_policy_tv_id).performClick();
        assertEquals("Privacy text", text(follow(account, PrivacyPolicyActivity.class), R.id.privacy_policy_view_id));
        account.findViewById(R.id.manage_account_terms_tv_id).performClick();
        assertEquals("Terms text", text(follow(account, TermsConditionsActivity.class), R.id.privacy_policy_view_id));
        assertFalse(account.isFinishing());
    }

    private static String uid() {
        // Needs a signed-in user, since a null current user here would throw a
        // NullPointerException.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static SubjectModel subject(String id, String name) {
        SubjectModel model = new SubjectModel();
        model.setClassId("class10");
        model.setSubjectId(id);
        model.setSubjectName(name);
        return model;
    }

    private static void putSubject(String id, String name) {
        // Subjects are stored per teacher under Instructors/Subjects/<uid>, which home lists.
        put("Instructors/Subjects/" + uid() + "/" + id, subject(id, name));
    }

    private static ManageAccountActivity openAccount(HomeActivity home) {
        Toolbar toolbar = home.findViewById(R.id.home_toolbar_id);
        home.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.home_manage_account_btn_id));
        return follow(home, ManageAccountActivity.class);
    }

    private static EditAccountActivity openEditAccount(HomeActivity home) {
        ManageAccountActivity account = openAccount(home);
        account.findViewById(R.id.manage_account_user_name_tv_id).performClick();
        return follow(account, EditAccountActivity.class);
    }

    /** Drops the starts recorded so far (Robolectric keeps them all), so a check sees only new ones. */
    private static void forgetStarts(Activity activity) {
        // Each pass takes one recorded start and one for-result record, and stops once no plain
        // start is left.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Runs the looper until the compression and byte conversion tasks have handed over the bytes. */
    private static void waitForPhotoBytes(EditAccountActivity edit) throws Exception {
        // mProfileImageBytes stays null until the photo has been compressed and converted. The
        // loop runs the looper for up to 100 rounds 50 ms apart, about 5 s, until the field is
        // set, and fails with a message if it never is.
        java.lang.reflect.Field bytes = EditAccountActivity.class.getDeclaredField("mProfileImageBytes");
        bytes.setAccessible(true);
        for (int i = 0; i < 100 && bytes.get(edit) == null; i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue("the picked photo never became bytes", bytes.get(edit) != null);
    }
}
