/*
 * Checks rules under the command and selection screens without opening them: that
 * WebServiceManager answers a batch of dial strings once, how ManualCommand pads dial strings and
 * builds JSON, how Station.sort orders and breaks ties, and that a station fetch started during
 * another waits for it. Answers come back on callbacks, so tests hold them and call waitFor until
 * they are set.
 */
package com.prisafen.torolynxmap;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Course;
import com.prisafen.torolynxmap.database.modelobjects.ManualCommand;
import com.prisafen.torolynxmap.database.modelobjects.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Rules the command and selection jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

    /** What the batch reports: "true", "false" or "status unauthorized networkError". */
    private static String batch(String... commands) {
        // A one-slot array because the anonymous callback can only write through a final
        // reference; null means no callback has run yet, which is what waitFor checks.
        final String[] result = {null};
        WebServiceManager.getInstance().sendCommandBatch(Arrays.asList(commands), new WebServiceManager.BooleanCallback() {
            @Override
            public void onResult(boolean success) {
                result[0] = String.valueOf(success);
            }

            @Override
            public void onStatus(boolean unauthorized, boolean networkError) {
                result[0] = "status " + unauthorized + " " + networkError;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void commandBatchReportsOnceForAllItsCommands() {
        signIn("demo", "demo123");
        assertEquals("true", batch());
        assertEquals("true", batch("*86751010101100#", "*86751020101100#"));
        // The second string names no station the service knows and is refused; that one refusal
        // turns the single result of the whole batch to false.
        assertEquals("false", batch("*86751010101100#", "*8679999999999#"));
        withBaseUrl(deadBaseUrl(), () -> assertEquals("status false true", batch("*86751010101100#", "*86751020101100#")));
    }

    @Test
    public void dialStringsPadAreaHoleStationAndValue() {
        Course course = new Course();
        course.courseID = 1;
        course.systemUniqueID = 5;
        SelectionHolder.getInstance().course = course;
        Station station = station(7, 3, 12, "Tee", false);
        Station wide = station(1234, 4, 5, "Green", false);
        wide.systemUniqueID = 8;
        station.save();
        wide.save();

        ManualCommand command = new ManualCommand(1, Arrays.asList(station, wide), 4, 10);

        // Worked: "*867" + course systemUniqueID 5 + area 7 as 007 + hole 03 + station 12 + value
        // 10 as 010 + "#" gives "*86750070312010#"; area 1234 has more than three digits and is
        // written whole, giving "*867512340405010#".
        assertEquals(Arrays.asList("*86750070312010#", "*867512340405010#"), command.buildCommandStrings());
        // Ids is one comma-joined string of the stations' systemUniqueIDs, 7 and the 8 set on
        // wide, unlike the plain number a global command sends.
        assertEquals("{\"Ids\":\"7,8\",\"CommandType\":4,\"Value\":10}", command.toJson());
    }

    private static Station station(long areaId, int holeNum, int stationNum, String descriptor, boolean selected) {
        Station station = new Station();
        station.systemUniqueID = areaId;
        station.courseID = 1;
        station.areaID = areaId;
        station.holeNum = holeNum;
        station.stationNum = stationNum;
        station.groupNum = holeNum;
        station.stationDescriptor = descriptor;
        station.selected = selected;
        return station;
    }

    private static List<String> sorted(Station.SortOrder order, Station... stations) {
        List<String> names = new ArrayList<>();
        for (Station station : Station.sort(order, new ArrayList<>(Arrays.asList(stations)))) {
            names.add(station.stationDescriptor);
        }
        return names;
    }

    @Test
    public void stationSortsBreakTiesAndPutStarDescriptorsLast() {
        Station star = station(1, 1, 1, "*", false);
        Station tee = station(2, 2, 1, "tee", true);
        Station green = station(3, 1, 2, "Green", false);
        Station fairway = station(4, 1, 1, "Fairway", true);

        // From input order *, tee, Green, Fairway: "*" goes last although it comes before letters
        // by character code, and DescriptionDown is the exact reverse.
        assertEquals(Arrays.asList("Fairway", "Green", "tee", "*"), sorted(Station.SortOrder.DescriptionUp, star, tee, green, fairway));
        assertEquals(Arrays.asList("*", "tee", "Green", "Fairway"), sorted(Station.SortOrder.DescriptionDown, star, tee, green, fairway));
        // StationUp puts the three station-1 rows before Green's station 2; among them the hole-1
        // rows precede tee on hole 2, and Fairway precedes "*".
        assertEquals(Arrays.asList("Fairway", "*", "tee", "Green"), sorted(Station.SortOrder.StationUp, star, tee, green, fairway));
        // SelectedUp puts the selected Fairway and tee first, then Green and "*", each half in
        // description order with "*" last.
        assertEquals(Arrays.asList("Fairway", "tee", "Green", "*"), sorted(Station.SortOrder.SelectedUp, star, tee, green, fairway));
        // GroupDown puts tee's group 2 first, then the group-1 rows in reverse description order,
        // so the tie-break is reversed too.
        assertEquals(Arrays.asList("tee", "*", "Green", "Fairway"), sorted(Station.SortOrder.GroupDown, star, tee, green, fairway));
    }

    @Test
    public void aStationFetchWhileOneRunsWaitsForIt() {
        signIn("demo", "demo123");
        Course course = new Course();
        course.courseID = 2;
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        LocalBroadcastManager.getInstance(AppDelegate.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("broadcast");
            }
        }, new IntentFilter("StationsUpdatedNotification"));

        // Both fetches start before either ends; the order first, second, broadcast means the
        // second waited for the first, the notification came once after both callbacks, and the
        // Station table then holds one row.
        for (final String caller : new String[] {"first", "second"}) {
            WebServiceManager.getInstance().fetchStations(course, new WebServiceManager.CompletionCallback() {
                @Override
                public void onComplete() {
                    events.add(caller);
                }

                @Override
                public void onStatus(boolean unauthorized, boolean networkError) {
                    events.add("failed");
                }
            });
        }
        waitFor(() -> events.size() == 3);

        assertEquals(Arrays.asList("first", "second", "broadcast"), events);
        assertEquals(1, new Station().findAll(null).size());
    }
}
