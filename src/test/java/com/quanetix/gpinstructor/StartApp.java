package com.quanetix.gpinstructor;

import static org.junit.Assert.assertNotNull;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.quanetix.gpinstructor.general_activities.HomeActivity;
import com.quanetix.gpinstructor.models.SubjectModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: Robolectric hosts the app, signs in with the email given as
 * -Demail and prints the home screen. Not one of the tests (its name keeps it out of `mvn test`).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        String email = System.getProperty("email", "teacher@example.com");
        HomeActivity home = signIn(email);
        assertNotNull(home);

        // The database starts empty each run: two subjects for this instructor to see.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        for (String[] subject : new String[][]{{"class10", "physics", "Physics"}, {"class10", "chemistry", "Chemistry"}}) {
            SubjectModel model = new SubjectModel();
            model.setClassId(subject[0]);
            model.setSubjectId(subject[1]);
            model.setSubjectName(subject[2]);
            put("Instructors/Subjects/" + uid + "/" + subject[1], model);
        }

        Toolbar toolbar = home.findViewById(R.id.home_toolbar_id);
        System.out.println("Signed in as " + email);
        System.out.println("== " + toolbar.getTitle() + " ==");
        System.out.println("My subjects:");
        for (String row : rows(home.findViewById(R.id.home_rec_view_id))) {
            System.out.println("  " + row.replace("|", ""));
        }
        Menu menu = toolbar.getMenu();
        System.out.print("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            System.out.print("  " + menu.getItem(i).getTitle());
        }
        System.out.println();
    }
}
