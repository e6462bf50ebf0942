/*
 * Tests the home screen and the app's session handling. Each test signs in through AppTest, builds
 * HomeActivity with Robolectric, and waits for its first course fetch to end. It then drives
 * buttons, menu items and lifecycle steps, checking the activity each one starts. Failures come
 * from a token ToroService refuses, a dead port, or a path the service does not serve. Session
 * expiry is forced by moving the stop time kept in AppDelegate's lifecycle tracker.
 */
package com.prisafen.torolynxmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prisafen.torolynxmap.activities.AboutActivity;
import com.prisafen.torolynxmap.activities.HomeActivity;
import com.prisafen.torolynxmap.activities.LoginActivity;
import com.prisafen.torolynxmap.activities.RainActivity;
import com.prisafen.torolynxmap.activities.TabActivity;
import com.prisafen.torolynxmap.api.ToroApiClient;
import com.prisafen.torolynxmap.config.AppPreferences;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Course;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;

/** Session expiry, about, course list and logout. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    /**
     * setup runs the activity through create, start and resume. The wait for the refresh spinner
     * to stop means the course fetch has ended.
     */
    static HomeActivity openHome(ActivityController<HomeActivity> controller) {
        HomeActivity home = controller.setup().get();
        waitFor(() -> !((SwipeRefreshLayout) home.findViewById(R.id.home_refreshControl)).isRefreshing());
        return home;
    }

    static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.home_course_list);
        // Asks the adapter for a fresh row view, so visibility settings reflect the state at the
        // time of this call.
        return list.getAdapter().getView(position, null, list);
    }

    static String startedClass(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // checked only once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void coursesAreFetchedSortedWithTheirButtons() {
        signIn("demo", "demo123");
        HomeActivity home = openHome(Robolectric.buildActivity(HomeActivity.class));

        ListView list = (ListView) home.findViewById(R.id.home_course_list);
        assertEquals(3, list.getAdapter().getCount());
        // Position 0 has no course behind it. The courses follow sorted by name: Lakeside, then
        // North Links.
        assertNull(list.getAdapter().getItem(0));
        assertEquals("Lakeside", ((TextView) row(home, 1).findViewById(R.id.course_cell_title)).getText().toString());
        assertEquals("North Links", ((TextView) row(home, 2).findViewById(R.id.course_cell_title)).getText().toString());
        assertEquals(View.VISIBLE, row(home, 2).findViewById(R.id.course_cell_map).getVisibility());

        row(home, 2).findViewById(R.id.course_cell_rain).performClick();
        assertEquals(RainActivity.class.getName(), startedClass(home));
        // The rain button on North Links stores that course, which has courseID 1, in
        // SelectionHolder before starting RainActivity.
        assertEquals(1, SelectionHolder.getInstance().course.courseID);
        row(home, 1).findViewById(R.id.course_cell_manual).performClick();
        Intent manual = shadowOf(home).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), manual.getComponent().getClassName());
        assertFalse(manual.getBooleanExtra("SelectMap", true));

        // With the stored courses deleted, a manual refresh must fetch them again to get back to 3
        // rows.
        new Course().deleteAll();
        home.onRefresh();
        waitFor(() -> list.getAdapter().getCount() == 3);

        AppPreferences.setHasMap(false);
        // Turning off the map flag hides the map button on a row built afterwards, with no refetch
        // needed.
        assertEquals(View.GONE, row(home, 1).findViewById(R.id.course_cell_map).getVisibility());
    }

    @Test
    public void courseFetchFailuresAreReported() {
        signIn("demo", "demo123");
        HomeActivity home = openHome(Robolectric.buildActivity(HomeActivity.class));

        // ToroService refuses this token, so the fetch reports unauthorized. The app shows a
        // toast, clears the stored token and sends the user to login.
        ToroApiClient.setAuthToken("refused");
        home.onRefresh();
        waitFor(() -> home.getString(R.string.global_unauthorized).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.class.getName(), startedClass(home));
        assertNull(AppPreferences.getToken());

        withBaseUrl(deadBaseUrl(), () -> {
            home.onRefresh();
            // The null check is needed only here: the timeout dialog is the first one, and later
            // waits always find a dialog.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && home.getString(R.string.global_timeout_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        });
        // Same server on a path it does not serve under, so the request reaches a server but
        // fails, which gives the course error dialog instead of the timeout.
        withBaseUrl(SERVICE.getBaseUrl().replace("/app/", "/other/"), () -> {
            home.onRefresh();
            waitFor(() -> home.getString(R.string.courses_error_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        });
    }

    @Test
    public void logoutAfterConfirmClearsTheSession() {
        signIn("demo", "demo123");
        HomeActivity home = openHome(Robolectric.buildActivity(HomeActivity.class));

        // The home button in the action bar asks for logout, and nothing happens until the
        // positive button is pressed.
        shadowOf(home).clickMenuItem(android.R.id.home);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);

        assertNull(AppPreferences.getToken());
        // Logout clears the token and the map flag, deletes the stored courses, and goes back to
        // login.
        assertFalse(AppPreferences.hasMap());
        assertTrue(new Course().findAll(null).isEmpty());
        assertEquals(LoginActivity.class.getName(), startedClass(home));
    }

    @Test
    public void returningAfterFifteenMinutesWithARefusedTokenSendsToLogin() throws Exception {
        signIn("demo", "demo123");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        HomeActivity home = openHome(controller);
        AppPreferences.setToken("expired");

        // A stop and restart in quick succession does not check the session, so the refused token
        // gives no toast.
        controller.pause().stop().restart().resume();
        waitFor(() -> true);
        assertNull(ShadowToast.getTextOfLatestToast());

        controller.pause().stop();
        // lifecycleTracker is static on AppDelegate, read with get(null). Its stoppedTime is set
        // back 16 minutes, past the 15-minute limit, without waiting that long.
        Field trackerField = AppDelegate.class.getDeclaredField("lifecycleTracker");
        trackerField.setAccessible(true);
        Object tracker = trackerField.get(null);
        Field stoppedTime = tracker.getClass().getDeclaredField("stoppedTime");
        stoppedTime.setAccessible(true);
        stoppedTime.set(tracker, new Date(System.currentTimeMillis() - 16 * 60 * 1000));
        controller.restart().resume();

        waitFor(() -> home.getString(R.string.login_session_expired).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.class.getName(), startedClass(home));
    }

    @Test
    public void aboutShowsVersionOpensLinksAndCloses() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.menu_info);
        assertEquals(AboutActivity.class.getName(), startedClass(login));

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version label ends with the version name and, in parentheses, the version code.
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().endsWith(" 1.2.1 (91)"));
        ViewGroup root = (ViewGroup) about.findViewById(R.id.about_version).getParent();
        int[] urls = {R.string.ask_toro_url, R.string.privacy_policy_url, R.string.eula_url};
        for (int i = 0; i < urls.length; i++) {
            // Children 1 to 3 of the label's parent hold the links in the order of urls. Each one
            // opens its URL with ACTION_VIEW.
            root.getChildAt(i + 1).performClick();
            Intent intent = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(about.getString(urls[i]), intent.getDataString());
        }

        ((ViewGroup) about.findViewById(R.id.about_api_view)).getChildAt(0).performClick();
        // Tapping the first child of the API view replaces the version text with the current API
        // endpoint.
        assertEquals(ToroApiClient.getApiEndpoint(), ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        about.onBackPressed();
        assertTrue(about.isFinishing());
        // Back only finishes the about screen and starts nothing else.
        assertNull(shadowOf(about).getNextStartedActivity());
    }
}
