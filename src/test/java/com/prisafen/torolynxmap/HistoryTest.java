/*
 * Covers the history and favorites screens. Each test saves ManualCommand rows directly, opens the
 * screen from the options tab, and checks the rows the list builds. Every command shows as one
 * header row followed by one row per station. The tests then pick entries from a row's options
 * dialog and check the stations marked selected in the database. Each test ends by clearing the
 * list through the menu and checking which commands survive.
 */
package com.prisafen.torolynxmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prisafen.torolynxmap.activities.TabActivity;
import com.prisafen.torolynxmap.database.modelobjects.ManualCommand;
import com.prisafen.torolynxmap.database.modelobjects.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** History and favorites. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTest {

    /**
     * Saves a command for the stations with the given systemUniqueIDs and sends it at the given
     * epoch millis. A non-null favoriteName also marks it as a favorite. The saved command is
     * returned so a caller can change flags such as history and save it again.
     */
    private static ManualCommand sent(long date, int type, int value, String favoriteName, long... stationIds) {
        List<Station> stations = new ArrayList<>();
        for (long id : stationIds) {
            stations.add(new Station().findFirst(null, "systemUniqueID == " + id));
        }
        ManualCommand command = new ManualCommand(1, stations, type, value);
        command.dateSent = new Date(date);
        command.favorite = favoriteName != null;
        command.favoriteName = favoriteName;
        command.save();
        return command;
    }

    /**
     * Reaches a screen the way a user does, through a button on the options tab, then returns the
     * fragment shown under the screen's title.
     */
    private static Fragment open(TabActivity tab, int button, int screen) {
        TabTest.selectTab(tab, R.string.tab_options);
        TabTest.shown(tab, R.string.tab_options).getView().findViewById(button).performClick();
        return TabTest.shown(tab, screen);
    }

    /**
     * Builds the row anew from the adapter, opens its options dialog and picks the item at the
     * given index. The always-true wait idles the main looper once so the work posted by the
     * choice has run.
     */
    private static void chooseOption(ListView list, int row, int button, int item) {
        list.getAdapter().getView(row, null, list).findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppTest.waitFor(() -> true);
    }

    private static List<Long> selected() {
        return new Station().queryColumn("systemUniqueID", long.class, "selected == 1");
    }

    @Test
    public void historyListsCommandsNewestFirstAndActsOnThem() {
        TabActivity tab = TabTest.openTab("demo", "demo123", false);
        sent(1000, 0, 300, null, 1001, 1002);
        sent(2000, 4, 85, null, 1004);
        TabTest.select(1003);
        Fragment history = open(tab, R.id.options_history_button, R.string.fragment_history);
        // 5 rows: the newest command (time 2000, one station) gives a header and one station row.
        // The older one (two stations) gives a header and two station rows.
        ListView list = TabTest.list(history, R.id.history_list, 5);

        assertEquals("Percent adjust 85%", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.cell_history_name)).getText().toString());
        assertEquals("Tee 2", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.cell_station_compact_description)).getText().toString());
        // The older command's stored value 300 shows as 5 in its start label.
        assertEquals(tab.getString(R.string.history_start, 5), ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.cell_history_name)).getText().toString());

        // Option 0 replaces the selection: 1003, chosen beforehand, is gone and only the command's
        // 1001 and 1002 remain.
        chooseOption(list, 2, R.id.cell_history_options, 0);
        assertEquals(Arrays.asList(1001L, 1002L), selected());
        // Option 1 marks the existing command as a favorite without copying it, so the total stays
        // at two.
        chooseOption(list, 0, R.id.cell_history_options, 1);
        assertEquals(1, new ManualCommand().findWhere("favorite == 1").size());
        assertEquals(2, new ManualCommand().findAll(null).size());

        sent(3000, 1, 1, null, 1003);
        LocalBroadcastManager.getInstance(tab).sendBroadcast(new Intent("StationsUpdatedNotification"));
        // A station-update broadcast makes the list reload: one more command with one station adds
        // 2 rows, 5 becomes 7.
        TabTest.list(history, R.id.history_list, 7);

        shadowOf(tab).clickMenuItem(R.id.menu_clear);
        TabTest.confirm();
        // Clearing deletes the two non-favorite commands. The favorite stays but loses its history
        // flag, so it no longer shows here.
        TabTest.list(history, R.id.history_list, 0);
        List<ManualCommand> left = new ManualCommand().findAll(null);
        assertEquals(1, left.size());
        assertTrue(left.get(0).favorite);
        assertFalse(left.get(0).history);
    }

    @Test
    public void favoritesSortByNameAndActOnTheStationList() {
        TabActivity tab = TabTest.openTab("demo", "demo123", false);
        ManualCommand beta = sent(1000, 0, 60, "beta", 1001);
        beta.history = false;
        beta.save();
        sent(2000, 1, 1, "Alpha", 1003, 1004);
        sent(3000, 1, 1, null, 1002);
        ManualCommand unnamed = sent(1500, 1, 1, null, 1002);
        unnamed.favorite = true;
        unnamed.save();
        TabTest.select(1002);
        Fragment favorites = open(tab, R.id.options_favorites_button, R.string.fragment_favorites);
        // 7 rows: three favorites (beta, Alpha and the unnamed one) give 3 headers plus 1 + 2 + 1
        // station rows. The command sent at 3000 is not a favorite and is left out.
        ListView list = TabTest.list(favorites, R.id.favorites_list, 7);
        assertEquals("Alpha", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.cell_favorites_name)).getText().toString());

        // Row 3 is beta's header. The order is Alpha (rows 0–2), then beta, then the unnamed
        // favorite. Renaming beta to Aardvark moves it to row 0.
        chooseOption(list, 3, R.id.cell_favorites_options, 0);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Aardvark");
        TabTest.confirm();
        assertEquals("Aardvark", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.cell_favorites_name)).getText().toString());

        // Row 2 is now Alpha's header. Option 1 replaces the selection with its stations, dropping
        // 1002.
        chooseOption(list, 2, R.id.cell_favorites_options, 1);
        assertEquals(Arrays.asList(1003L, 1004L), selected());
        // Option 2 adds Aardvark's station 1001 to the current selection instead of replacing it.
        chooseOption(list, 0, R.id.cell_favorites_options, 2);
        assertEquals(Arrays.asList(1001L, 1003L, 1004L), selected());

        chooseOption(list, 0, R.id.cell_favorites_options, 3);
        // Removing Aardvark drops its 2 rows. beta was never in history, so it is deleted
        // outright, which the final count of 3 shows.
        TabTest.list(favorites, R.id.favorites_list, 5);

        ManualCommand gamma = sent(4000, 3, 1, "Gamma", 1002);
        gamma.history = false;
        gamma.save();
        shadowOf(tab).clickMenuItem(R.id.menu_clear);
        TabTest.confirm();
        TabTest.list(favorites, R.id.favorites_list, 0);
        // Clearing favorites deletes Gamma, which is not in history, and turns Alpha and the
        // unnamed command back into plain history entries beside the one sent at 3000.
        assertEquals(3, new ManualCommand().findWhere("history == 1 AND favorite == 0").size());
        assertEquals(3, new ManualCommand().findAll(null).size());
    }
}
