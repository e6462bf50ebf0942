/*
 * Tests LoginActivity from a fresh start. The tests type into the entry fields, press the login
 * button, and wait on the main looper for a started activity or a dialog title. Failure cases
 * point the app at a dead port or an unserved path through withBaseUrl. A stored token is checked
 * against ToroService on start, either opening home or showing the fields again.
 */
package com.prisafen.torolynxmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.prisafen.torolynxmap.activities.HomeActivity;
import com.prisafen.torolynxmap.activities.LoginActivity;
import com.prisafen.torolynxmap.config.AppPreferences;
import com.prisafen.torolynxmap.database.modelobjects.Course;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, sign in and session restore. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void enter(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.login_username)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
    }

    /**
     * The login button is the third child, index 2, of the entry group.
     */
    private void pressLogin(LoginActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.login_entry_info)).getChildAt(2).performClick();
    }

    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog stays the latest one, so a hidden dialog counts as none. Otherwise a
        // wait could match the title of a dialog already closed.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void startShowsLoginScreenOverAnEmptyDatabase() {
        LoginActivity activity = open();

        // Opening the first activity must have set up AppDelegate's static context.
        assertNotNull(AppDelegate.getAppContext());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_entry_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_loading_indicator).getVisibility());
        assertTrue(new Course().findAll(null).isEmpty());
    }

    @Test
    public void signInWithDoneStoresTokenAndMapFlagAndOpensHome() {
        LoginActivity activity = open();
        enter(activity, "demo", "demo123");

        ((EditText) activity.findViewById(R.id.login_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // peekNextStartedActivity leaves the intent queued so the next line can still take it with
        // getNextStartedActivity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(AppPreferences.getToken());
        assertTrue(AppPreferences.hasMap());
        assertEquals("demo", AppPreferences.getUserName());
        // After a successful login the password field is emptied, while the user name is kept in
        // preferences.
        assertEquals("", ((EditText) activity.findViewById(R.id.login_password)).getText().toString());
    }

    @Test
    public void anotherUserClearsTheDatabase() {
        signIn("demo", "demo123");
        Course course = new Course();
        course.courseID = 9;
        course.save();
        // Clearing the token keeps the login screen from pinging the old session, so the fields
        // can be used.
        AppPreferences.setToken(null);

        LoginActivity activity = open();
        enter(activity, "walker", "greens");
        pressLogin(activity);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // Logging in as a user other than the stored one deletes the old data. The map flag comes
        // back false for this user.
        assertTrue(new Course().findAll(null).isEmpty());
        assertEquals(false, AppPreferences.hasMap());
    }

    @Test
    public void missingEntriesAndFailuresShowTheirDialogs() {
        LoginActivity activity = open();
        pressLogin(activity);
        assertEquals(activity.getString(R.string.login_missing_info), latestDialogTitle());
        assertEquals(activity.getString(R.string.login_no_username), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A password of one space counts as missing, the same as an empty one.
        enter(activity, "demo", " ");
        pressLogin(activity);
        assertEquals(activity.getString(R.string.login_no_password), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        enter(activity, "demo", "wrong");
        pressLogin(activity);
        waitFor(() -> activity.getString(R.string.login_unauthorized_title).equals(latestDialogTitle()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        withBaseUrl(deadBaseUrl(), () -> {
            enter(activity, "demo", "demo123");
            pressLogin(activity);
            waitFor(() -> activity.getString(R.string.global_timeout_title).equals(latestDialogTitle()));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        });

        // The fields still hold demo/demo123 from the previous block. Only the path differs, so
        // the server answers and the login error dialog appears instead of the timeout.
        withBaseUrl(SERVICE.getBaseUrl().replace("/app/", "/other/"), () -> {
            pressLogin(activity);
            waitFor(() -> activity.getString(R.string.login_error_title).equals(latestDialogTitle()));
        });
        // None of the failed attempts started another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedTokenIsPingedAndOpensHome() {
        signIn("demo", "demo123");

        LoginActivity activity = open();

        // With a stored token the fields are INVISIBLE, not GONE, while the token is checked.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_entry_info).getVisibility());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedTokenShowsTheFieldsAgain() {
        AppPreferences.setToken("refused");

        LoginActivity activity = open();

        // The refused token is cleared and the fields return with the loading indicator hidden,
        // and nothing is started.
        waitFor(() -> activity.findViewById(R.id.login_entry_info).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.login_loading_indicator).getVisibility());
        assertNull(AppPreferences.getToken());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
