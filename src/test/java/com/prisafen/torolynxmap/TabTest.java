/*
 * Drives TabActivity, the screen of one course's tabs, under Robolectric. It covers picking
 * stations by hole and area or by group and satellite, sending manual commands for them, reviewing
 * and clearing them, and the options tab. openTab signs in, puts the course in SelectionHolder and
 * waits for its fetch. shown, list and click then walk each tab's fragments by tag, always
 * waiting, since fragments and adapters fill in after background work. The selection lives in the
 * selected column of the Station table, which select writes directly and the screens read, so a
 * test can set one up without the UI.
 */
package com.prisafen.torolynxmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prisafen.torolynxmap.activities.TabActivity;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.AppPreferences;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Course;
import com.prisafen.torolynxmap.database.modelobjects.Location;
import com.prisafen.torolynxmap.database.modelobjects.ManualCommand;
import com.prisafen.torolynxmap.database.modelobjects.Station;
import com.prisafen.torolynxmap.favorites.FavoritesFragment;
import com.prisafen.torolynxmap.favorites.HistoryFragment;
import com.prisafen.torolynxmap.fragments.ManualOpsFragment;
import com.prisafen.torolynxmap.fragments.ReviewFragment;
import com.prisafen.torolynxmap.select.GroupSelectFragment;
import com.prisafen.torolynxmap.select.HoleSelectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Tab screen, station selection by hole and by satellite, manual commands, review and options. */
@RunWith(RobolectricTestRunner.class)
public class TabTest extends AppTest {

    /** Signs in and opens the tab screen of North Links (course 1), with its stations fetched. */
    static TabActivity openTab(String user, String password, boolean selectMap) {
        signIn(user, password);
        Course course = new Course();
        course.courseID = 1;
        course.courseName = "North Links";
        course.systemUniqueID = 5;
        SelectionHolder.getInstance().course = course;
        Intent intent = new Intent(AppDelegate.getAppContext(), TabActivity.class).putExtra("SelectMap", selectMap);
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
        // Waits on the app's own queue: this call waits for the fetch the screen started, if it runs.
        complete(callback -> WebServiceManager.getInstance().fetchLocations(course, callback));
        // Four locations for course 1 show the fetch filled the table before any test step runs.
        assertEquals(4, new Location().query("courseID == 1").size());
        return tab;
    }

    /**
     * Two waits are needed. The transaction adding a fragment under the tag named by the string
     * resource lands after the tab change, and the fragment's view and resume come later still.
     * The fragment is read once, so a later replacement under the same tag is not followed.
     */
    static Fragment shown(TabActivity tab, int tag) {
        waitFor(() -> tab.getSupportFragmentManager().findFragmentByTag(tab.getString(tag)) != null);
        Fragment fragment = tab.getSupportFragmentManager().findFragmentByTag(tab.getString(tag));
        waitFor(() -> fragment.isResumed() && fragment.getView() != null);
        return fragment;
    }

    /**
     * count is the exact row number, not a minimum, so an adapter that fills to more rows keeps
     * the wait going.
     */
    static ListView list(Fragment fragment, int id, int count) {
        ListView list = (ListView) fragment.getView().findViewById(id);
        waitFor(() -> list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * The row view is built fresh from the adapter and passed to performItemClick, so the list's
     * item listener runs even when that row is not on screen; the returned view is this copy, not
     * a laid-out child.
     */
    static View click(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        return row;
    }

    /**
     * Every tab whose text equals the string resource is selected; with no match the bar stays as
     * it was.
     */
    static void selectTab(TabActivity tab, int tabText) {
        ActionBar bar = tab.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (bar.getTabAt(i).getText().toString().equals(tab.getString(tabText))) {
                bar.selectTab(bar.getTabAt(i));
            }
        }
        waitFor(() -> true);
    }

    /**
     * Writes the selection straight into the Station table by systemUniqueID, where the screens
     * keep their checkboxes, so a test can set it up without walking the Select tab.
     */
    static void select(long... systemUniqueIds) {
        for (long id : systemUniqueIds) {
            Station station = new Station().findFirst(null, "systemUniqueID == " + id);
            station.selected = true;
            station.save();
        }
    }

    /** On the Select tab, checks "Fairway 1" (1003) through Hole 1 and its Fairway area. */
    static void checkFairway1(TabActivity tab) {
        selectTab(tab, R.string.tab_select);
        // Each step expects an exact count: two holes, two areas under Hole 1, and one station
        // under Fairway.
        click(list(shown(tab, R.string.tab_select), R.id.select_list, 2), 0);
        click(list(shown(tab, R.string.fragment_select_area), R.id.select_list, 2), 0);
        ListView stations = list(shown(tab, R.string.fragment_select_station_area), R.id.station_satellite_list, 1);
        ((CheckBox) stations.getAdapter().getView(0, null, stations).findViewById(R.id.cell_station_selected)).performClick();
    }

    /**
     * Accepts the newest AlertDialog, in these tests the clear confirmation.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /**
     * Returning to the Select tab shows its root again: the area screen opened before switching to
     * Options is removed or being removed, and the hole list is visible.
     */
    @Test
    public void tabsFollowTheMapFlagAndEachKeepsItsStack() {
        TabActivity tab = openTab("demo", "demo123", false);
        ActionBar bar = tab.getActionBar();
        assertEquals("North Links", tab.getTitle().toString());
        assertEquals(4, bar.getTabCount());
        assertEquals(tab.getString(R.string.tab_select), bar.getSelectedTab().getText().toString());
        Fragment holes = shown(tab, R.string.tab_select);
        assertTrue(holes instanceof HoleSelectFragment);

        click(list(holes, R.id.select_list, 2), 0);
        Fragment areas = shown(tab, R.string.fragment_select_area);
        selectTab(tab, R.string.tab_options);
        selectTab(tab, R.string.tab_select);
        assertTrue(holes.isVisible());
        // isRemoving covers a removal still under way, !isAdded one already done.
        assertTrue(areas.isRemoving() || !areas.isAdded());

        click(list(holes, R.id.select_list, 2), 1);
        shown(tab, R.string.fragment_select_area);
        // The first back pops the second area screen without finishing; the second, with only the
        // hole root left, finishes the activity.
        tab.onBackPressed();
        waitFor(() -> holes.isVisible());
        assertFalse(tab.isFinishing());
        tab.onBackPressed();
        assertTrue(tab.isFinishing());

        // SelectMap is false for both accounts, yet walker gets three tabs where demo gets four,
        // so the count follows the account signed in.
        TabActivity withoutMap = openTab("walker", "greens", false);
        assertEquals(3, withoutMap.getActionBar().getTabCount());
    }

    /**
     * A second TabActivity is built from the first's intent and recreated. Three location fetches
     * and two station fetches then start together. Each must end through onComplete or onStatus,
     * five calls in all, so no waiting caller is dropped.
     */
    @Test
    public void aRecreatedTabScreenShowsOneRootAndEveryWaitingFetchEnds() {
        TabActivity first = openTab("demo", "demo123", false);
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, first.getIntent()).setup();
        ViewGroup container = (ViewGroup) controller.get().findViewById(R.id.fragment_container);
        // Counted before recreate: if the restored screen also added its root anew, the container
        // would hold more children afterwards.
        int screens = container.getChildCount();
        TabActivity tab = controller.recreate().get();

        int[] ended = {0};
        WebServiceManager.CompletionCallback counted = new WebServiceManager.CompletionCallback() {
            @Override
            public void onComplete() {
                ended[0]++;
            }

            @Override
            public void onStatus(boolean unauthorized, boolean networkError) {
                ended[0]++;
            }
        };
        for (int i = 0; i < 3; i++) {
            WebServiceManager.getInstance().fetchLocations(SelectionHolder.getInstance().course, counted);
        }
        WebServiceManager.getInstance().fetchStations(SelectionHolder.getInstance().course, counted);
        WebServiceManager.getInstance().fetchStations(SelectionHolder.getInstance().course, counted);
        waitFor(() -> ended[0] == 5);

        Fragment holes = shown(tab, R.string.tab_select);
        assertEquals(screens, ((ViewGroup) tab.findViewById(R.id.fragment_container)).getChildCount());
        // After recreate, the restored hole root must still open an area screen and get it back
        // off the stack with the back key.
        click(list(holes, R.id.select_list, 2), 0);
        shown(tab, R.string.fragment_select_area);
        tab.onBackPressed();
        waitFor(() -> holes.isVisible());
    }

    /**
     * On Hole 1, Fairway is the first area; the second area's two stations come with "Green 1
     * back" on top before any sort is chosen.
     */
    @Test
    public void selectByHoleAreaAndStationSavesTheCheckbox() {
        TabActivity tab = openTab("demo", "demo123", false);
        click(list(shown(tab, R.string.tab_select), R.id.select_list, 2), 0);
        ListView areas = list(shown(tab, R.string.fragment_select_area), R.id.select_list, 2);
        assertEquals("Fairway", ((TextView) areas.getAdapter().getView(0, null, areas).findViewById(android.R.id.text1)).getText().toString());
        click(areas, 1);
        Fragment stationsScreen = shown(tab, R.string.fragment_select_station_area);
        ListView stations = list(stationsScreen, R.id.station_satellite_list, 2);
        assertEquals("Green 1 back", ((Station) stations.getAdapter().getItem(0)).stationDescriptor);

        Button stationSort = (Button) stationsScreen.getView().findViewById(R.id.station_satellite_station);
        // Each click flips the station-number order, and the arrow ending the button text shows
        // it: ▲ puts station 1 first, ▼ station 2.
        stationSort.performClick();
        assertEquals(1, ((Station) stations.getAdapter().getItem(0)).stationNum);
        assertTrue(stationSort.getText().toString().endsWith("\u25B2"));
        stationSort.performClick();
        assertEquals(2, ((Station) stations.getAdapter().getItem(0)).stationNum);
        assertTrue(stationSort.getText().toString().endsWith("\u25BC"));

        ((CheckBox) stations.getAdapter().getView(1, null, stations).findViewById(R.id.cell_station_selected)).performClick();
        // After the second click, row 1 is the station numbered 1, stored with systemUniqueID
        // 1001, so ticking its box sets selected on that row in the database.
        assertTrue(((Station) new Station().findFirst(null, "systemUniqueID == 1001")).selected);
    }

    /**
     * Item 1 of the station-mode dialog turns hole mode off in AppPreferences; the Select tab's
     * root then becomes GroupSelectFragment and the path runs group, satellite, station.
     */
    @Test
    public void selectBySatelliteAfterTheStationModeSwitch() {
        TabActivity tab = openTab("demo", "demo123", false);
        selectTab(tab, R.string.tab_options);
        shown(tab, R.string.tab_options).getView().findViewById(R.id.options_station_mode_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(AppPreferences.isHoleSelectionMode());
        selectTab(tab, R.string.tab_select);

        Fragment groups = shown(tab, R.string.tab_select);
        assertTrue(groups instanceof GroupSelectFragment);
        click(list(groups, R.id.select_list, 2), 0);
        click(list(shown(tab, R.string.fragment_select_satellite), R.id.select_list, 2), 0);
        ListView stations = list(shown(tab, R.string.fragment_select_station_satellite), R.id.station_satellite_list, 2);
        ((CheckBox) stations.getAdapter().getView(0, null, stations).findViewById(R.id.cell_station_selected)).performClick();
        // The first station under the first satellite of the first group is id 1002.
        assertTrue(((Station) new Station().findFirst(null, "systemUniqueID == 1002")).selected);
    }

    private static ManualOpsFragment manual(TabActivity tab) {
        selectTab(tab, R.string.tab_manual);
        return (ManualOpsFragment) shown(tab, R.string.tab_manual);
    }

    /**
     * Start sends one /ManualCmd body for both stations: Ids "1001,1003", CommandType 0, and Value
     * 300, the picker's 5 minutes times 60. The saved ManualCommand also records the user who sent
     * it.
     */
    @Test
    public void manualCommandsGoOutForTheSelectedStations() {
        TabActivity tab = openTab("demo", "demo123", false);
        select(1001, 1003);
        ManualOpsFragment manual = manual(tab);
        View view = manual.getView();
        assertEquals(tab.getString(R.string.manual_stations_selected, 2), ((TextView) view.findViewById(R.id.manual_num_stations)).getText().toString());

        ((NumberPicker) view.findViewById(R.id.manual_minutes_picker)).setValue(5);
        view.findViewById(R.id.manual_start).performClick();
        waitFor(() -> tab.getString(R.string.global_processed_message).equals(ShadowToast.getTextOfLatestToast()));
        List<JsonObject> sent = SERVICE.getCommands("/ManualCmd");
        assertEquals("{\"Ids\":\"1001,1003\",\"CommandType\":0,\"Value\":300}", sent.get(sent.size() - 1).toString());
        ManualCommand saved = new ManualCommand().findFirst(null, null);
        assertTrue(saved.processed);
        assertEquals("demo", saved.user);

        // Counted before the percent button, so the two new dial commands are the slice right
        // after it.
        int before = SERVICE.getCommands("/HhriCmd").size();
        // The percent button sends one dial string per selected station to /HhriCmd, each ending
        // in value 100 before "#", and saves a second ManualCommand.
        view.findViewById(R.id.manual_percent).performClick();
        waitFor(() -> new ManualCommand().findAll(null).size() == 2);
        List<JsonObject> dials = SERVICE.getCommands("/HhriCmd").subList(before, before + 2);
        // The batch goes out at once, so the service may take the two strings in either order.
        assertEquals(new HashSet<>(Arrays.asList("*86751010101100#", "*86751020101100#")),
                new HashSet<>(Arrays.asList(dials.get(0).get("Ids").getAsString(), dials.get(1).get("Ids").getAsString())));
    }

    /**
     * Station 7777 exists only in the local table, so the service refuses the manual hold. The
     * not-processed dialog shows and the command is saved unprocessed. With auto clear on, the
     * count still drops to 0.
     */
    @Test
    public void manualBranchesReviewAndClear() {
        TabActivity tab = openTab("demo", "demo123", false);
        Station unknown = new Station();
        unknown.systemUniqueID = 7777;
        unknown.courseID = 1;
        unknown.stationDescriptor = "Unknown";
        unknown.save();
        select(7777, 1004);
        // Set before the manual screen opens, so the hold and stop sends below clear the selection
        // when they end.
        AppPreferences.setAutoClearStations(true);
        ManualOpsFragment manual = manual(tab);
        View view = manual.getView();

        // The review list holds the two selected stations; tapping the description header reorders
        // it so "Unknown" leads instead of "Tee 2".
        view.findViewById(R.id.manual_review).performClick();
        ReviewFragment review = (ReviewFragment) shown(tab, R.string.fragment_review);
        ListView reviewed = list(review, R.id.review_list, 2);
        assertEquals("Tee 2", ((Station) reviewed.getAdapter().getItem(0)).stationDescriptor);
        review.getView().findViewById(R.id.review_description).performClick();
        assertEquals("Unknown", ((Station) reviewed.getAdapter().getItem(0)).stationDescriptor);
        tab.onBackPressed();
        waitFor(() -> manual.isVisible());

        view.findViewById(R.id.manual_hold).performClick();
        waitFor(() -> tab.getString(R.string.manual_stations_selected, 0).equals(((TextView) view.findViewById(R.id.manual_num_stations)).getText().toString()));
        assertEquals(tab.getString(R.string.global_not_processed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(((ManualCommand) new ManualCommand().findFirst(null, null)).processed);

        // With nothing selected, stop shows the no-stations dialog.
        view.findViewById(R.id.manual_stop).performClick();
        assertEquals(tab.getString(R.string.manual_no_stations_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Checking Fairway 1 on the Select tab raises the manual count to 1 on return, and stop
        // then sends Ids "1003" alone before auto clear resets the count to 0.
        checkFairway1(tab);
        selectTab(tab, R.string.tab_manual);
        assertEquals(tab.getString(R.string.manual_stations_selected, 1), ((TextView) view.findViewById(R.id.manual_num_stations)).getText().toString());
        view.findViewById(R.id.manual_stop).performClick();
        waitFor(() -> tab.getString(R.string.manual_stations_selected, 0).equals(((TextView) view.findViewById(R.id.manual_num_stations)).getText().toString()));
        List<JsonObject> sent = SERVICE.getCommands("/ManualCmd");
        assertEquals("1003", sent.get(sent.size() - 1).get("Ids").getAsString());

        select(1001, 1002);
        view.findViewById(R.id.manual_review).performClick();
        review = (ReviewFragment) shown(tab, R.string.fragment_review);
        list(review, R.id.review_list, 2);
        // The clear menu item needs the confirm step; afterwards the review list is empty and no
        // Station row keeps selected == 1.
        shadowOf(tab).clickMenuItem(R.id.menu_clear);
        confirm();
        list(review, R.id.review_list, 0);
        assertTrue(new Station().findWhere("selected == 1").isEmpty());
    }

    /**
     * History and favorites open as their own fragments above options and back closes each; the
     * auto-clear checkbox writes its preference at once.
     */
    @Test
    public void optionsOpenHistoryAndFavoritesAndSaveAutoClear() {
        TabActivity tab = openTab("demo", "demo123", false);
        selectTab(tab, R.string.tab_options);
        View options = shown(tab, R.string.tab_options).getView();

        options.findViewById(R.id.options_history_button).performClick();
        assertTrue(shown(tab, R.string.fragment_history) instanceof HistoryFragment);
        tab.onBackPressed();
        options.findViewById(R.id.options_favorites_button).performClick();
        assertTrue(shown(tab, R.string.fragment_favorites) instanceof FavoritesFragment);
        tab.onBackPressed();

        options.findViewById(R.id.options_auto_clear_checkbox).performClick();
        assertTrue(AppPreferences.isAutoClearStations());
    }
}
