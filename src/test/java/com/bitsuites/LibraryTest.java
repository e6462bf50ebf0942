/*
 * Robolectric tests of the adapter, model-object and scheduling rules, run against the app's
 * Station, Course, ManualCommand and GlobalCommand classes. Background imports and deletes are
 * awaited by handing AppTest.waitFor a condition that becomes true in the main-thread callback.
 */
package com.bitsuites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bitsuites.adapters.SectionedAdapter;
import com.bitsuites.adapters.ViewHolder;
import com.bitsuites.database.modelobjects.SortDescriptor;
import com.bitsuites.scheduling.Scheduler;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.prisafen.torolynxmap.AppDelegate;
import com.prisafen.torolynxmap.AppTest;
import com.prisafen.torolynxmap.database.modelobjects.Course;
import com.prisafen.torolynxmap.database.modelobjects.GlobalCommand;
import com.prisafen.torolynxmap.database.modelobjects.ManualCommand;
import com.prisafen.torolynxmap.database.modelobjects.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rules of com.bitsuites that the jobs rest on, through the app's own model objects. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Checks both that saveAll returns before its callback runs and that the callback comes on the
     * main looper.
     */
    private static void importStations(String json, Map<String, Object> conditions) {
        final boolean[] done = {false};
        new Station().saveAll((JsonArray) JsonParser.parseString(json), conditions, () -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            done[0] = true;
        });
        assertFalse(done[0]);
        AppTest.waitFor(() -> done[0]);
    }

    private static Course course(long id, String name) {
        Course course = new Course();
        course.courseID = id;
        course.courseName = name;
        return course;
    }

    /**
     * The first import fills two stations with both conditions; the second gives only station 1's
     * descriptor and must update its row, leaving the locally saved selected flag and the earlier
     * holeNum and areaID as they were.
     */
    @Test
    public void importSetsConditionsAndAnImportAgainUpdatesKeepingLocalFields() {
        Map<String, Object> conditions = new HashMap<>();
        conditions.put("holeNum", 3);
        conditions.put("areaName", "Green");
        importStations("[{\"SystemUniqueID\":1,\"CourseID\":4,\"StationDescriptor\":\"Tee\",\"HoleAreaID\":7},"
                + "{\"SystemUniqueID\":2,\"CourseID\":4,\"StationDescriptor\":\"Green\"}]", conditions);
        Station first = new Station().findFirst(null, "systemUniqueID == 1");
        assertEquals(3, first.holeNum);
        // The test expects Station to read HoleAreaID into areaID.
        assertEquals(7, first.areaID);
        assertEquals("Tee", first.stationDescriptor);
        first.selected = true;
        // first was read back from the table, so save updates its row instead of adding one.
        first.save();

        importStations("[{\"SystemUniqueID\":1,\"CourseID\":4,\"StationDescriptor\":\"Tee box\"}]", Collections.<String, Object>emptyMap());

        List<Station> stations = new Station().findAll(Arrays.asList(new SortDescriptor("systemUniqueID", true)));
        // Still two rows: station 1 was found again and updated.
        assertEquals(2, stations.size());
        assertEquals("Tee box", stations.get(0).stationDescriptor);
        assertTrue(stations.get(0).selected);
        assertEquals(3, stations.get(0).holeNum);
        assertEquals(7, stations.get(0).areaID);
    }

    @Test
    public void queriesFilterAndSort() {
        course(1, "North").save();
        course(2, "Lakeside").save();
        course(3, "Mill").save();

        // Ascending names give Lakeside, Mill, North.
        List<Course> byName = new Course().findAll(Arrays.asList(new SortDescriptor("courseName", true)));
        assertEquals("Lakeside", byName.get(0).courseName);
        assertEquals("North", byName.get(2).courseName);
        // courseID >= 2 keeps Lakeside and Mill, and descending order puts Mill first.
        List<Course> filtered = new Course().querySorted(Arrays.asList(new SortDescriptor("courseName", false)), "courseID >= 2");
        assertEquals(2, filtered.size());
        assertEquals("Mill", filtered.get(0).courseName);
        // The ORDER BY rides inside where, since queryColumn takes no sort.
        assertEquals(Arrays.asList(3L, 2L), new Course().queryColumn("courseID", long.class, "courseID IN (2,3) ORDER BY courseID DESC"));
        assertTrue(new Course().findWhere("courseID == 9").isEmpty());
        // No match gives an empty list and a null first row.
        assertNull(new Course().findFirst(null, "courseID == 9"));
    }

    @Test
    public void savingAgainUpdatesTheRowItsKeyNames() {
        course(1, "North").save();
        // Same courseID, so the second save rewrites the first row.
        course(1, "North Links").save();
        assertEquals(1, new Course().findAll(null).size());
        assertEquals("North Links", ((Course) new Course().findFirst(null, null)).courseName);

        ManualCommand command = new ManualCommand();
        command.dateSent = new Date(1000);
        // Saving one object twice gives one row, with the flag set between saves and the Date
        // intact after storage as milliseconds.
        command.save();
        command.favorite = true;
        command.save();
        List<ManualCommand> commands = new ManualCommand().findAll(null);
        assertEquals(1, commands.size());
        assertTrue(commands.get(0).favorite);
        assertEquals(new Date(1000), commands.get(0).dateSent);

        new GlobalCommand(1, 5, 0, 0).save();
        new GlobalCommand(1, 5, 0, 0).save();
        // Two separate objects with equal values are expected to give two rows.
        assertEquals(2, new GlobalCommand().findAll(null).size());

        // The object came from findAll, so it carries what delete needs to find its row.
        commands.get(0).delete();
        assertTrue(new ManualCommand().findAll(null).isEmpty());
    }

    @Test
    public void deleteWhereRemovesMatchingRowsThenCallsBack() {
        course(1, "North").save();
        course(2, "Lakeside").save();
        final boolean[] done = {false};
        // The callback sets the flag on the main thread once the background delete is done.
        new Course().deleteWhere("courseID == 1", () -> done[0] = true);
        AppTest.waitFor(() -> done[0]);
        // Only courseID 2 is left.
        assertEquals(Arrays.asList(2L), new Course().queryColumn("courseID", long.class, null));
    }

    private static class Holder implements ViewHolder {
        TextView text;
    }

    @Test
    public void sectionedAdapterGivesHeaderRowsAndReusesHolders() {
        final int[] created = {0};
        SectionedAdapter<Holder> adapter = new SectionedAdapter<Holder>() {
            @Override
            public View createCellView(int section, int row, View cachedView) {
                // Counts cell views built, to show that a reused view isn't rebuilt.
                created[0]++;
                return new TextView(AppDelegate.getAppContext());
            }

            @Override
            public View createHeaderView(int section, int row, View cachedView) {
                return new FrameLayout(AppDelegate.getAppContext());
            }

            @Override
            public Holder createViewHolder(int position, int section, View view) {
                Holder holder = new Holder();
                holder.text = view instanceof TextView ? (TextView) view : null;
                return holder;
            }

            @Override
            public void bindViewHolder(int position, int section, int row, Holder holder, View cellView) {
                holder.text.setText(section + ":" + getItem(position));
            }

            @Override
            public boolean hasHeader(int section, int row) {
                return section == 1;
            }
        };
        // LinkedHashMap keeps insertion order, so b is section 0 and a is section 1 although a
        // sorts first.
        Map<String, List<?>> sections = new LinkedHashMap<>();
        sections.put("b", Arrays.asList("x"));
        sections.put("a", Arrays.asList("y", "z"));
        adapter.setSections(sections);

        // Entries: (0,0) x, (1,-1) header, (1,0) y, (1,1) z.
        assertEquals(4, adapter.getCount());
        assertEquals(-1, adapter.getEntry(1).row);
        assertEquals(1, adapter.getIndexPath(1).section);
        assertEquals(0, adapter.getItemViewType(1));
        assertEquals("z", adapter.getItem(3));
        View row = adapter.getView(2, null, null);
        assertEquals("1:y", ((TextView) row).getText().toString());
        // Passing the tagged row back reuses it and its holder, so only bindViewHolder runs and
        // created stays 1.
        assertSame(row, adapter.getView(3, row, null));
        assertEquals("1:z", ((TextView) row).getText().toString());
        assertEquals(1, created[0]);

        // setItems replaces both sections with one section 0, which gets no header.
        adapter.setItems(Arrays.asList("only"));
        assertEquals(1, adapter.getCount());
        assertEquals("0:only", ((TextView) adapter.getView(0, null, null)).getText().toString());
    }

    @Test
    public void schedulerRunsTheTaskOnTheMainThreadAfterTheDelay() throws Exception {
        final Looper[] ranOn = {null};
        // Scheduled from another thread, the task must still run on the main looper.
        Thread caller = new Thread(() -> Scheduler.schedule(500, () -> ranOn[0] = Looper.myLooper()));
        caller.start();
        caller.join();

        // The main looper's clock moves only with idleFor: at 400 ms the task hasn't run, after
        // 100 more it has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(ranOn[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(Looper.getMainLooper(), ranOn[0]);
    }
}
