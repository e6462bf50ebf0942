/*
 * Exercises the rain screen's global commands under Robolectric. Each button sends one body to
 * /GlobalCmd and the result is saved as a GlobalCommand row with its processed flag. The
 * rain_command text stays invisible until a reply arrives, then shows the last command in black or
 * in toro_red. The first test reaches the screen from the home list, while the second sets
 * SelectionHolder's course directly to one the service does not know.
 */
package com.prisafen.torolynxmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prisafen.torolynxmap.activities.HomeActivity;
import com.prisafen.torolynxmap.activities.LoginActivity;
import com.prisafen.torolynxmap.activities.RainActivity;
import com.prisafen.torolynxmap.api.ToroApiClient;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Course;
import com.prisafen.torolynxmap.database.modelobjects.GlobalCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Rain commands. */
@RunWith(RobolectricTestRunner.class)
public class RainTest extends AppTest {

    /**
     * Command buttons are taken by position among the children of rain_command's parent; the tests
     * rely on index 1 being hold and 2 being remove hold, so reordering that layout breaks them.
     */
    private static View button(RainActivity rain, int index) {
        return ((ViewGroup) rain.findViewById(R.id.rain_command).getParent()).getChildAt(index);
    }

    @Test
    public void holdIsSentSavedAndShownAsTheLastCommand() {
        signIn("demo", "demo123");
        HomeActivity home = HomeTest.openHome(Robolectric.buildActivity(HomeActivity.class));
        HomeTest.row(home, 2).findViewById(R.id.course_cell_rain).performClick();
        RainActivity rain = Robolectric.buildActivity(RainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TextView command = (TextView) rain.findViewById(R.id.rain_command);
        assertEquals("North Links", rain.getTitle().toString());
        assertEquals(View.INVISIBLE, command.getVisibility());

        button(rain, 1).performClick();
        waitFor(() -> command.getVisibility() == View.VISIBLE);

        List<JsonObject> sent = SERVICE.getCommands("/GlobalCmd");
        // Ids is the course's systemUniqueID as a plain number (5 for North Links), CommandType 1
        // is hold and Value is 0; the whole string must match.
        assertEquals("{\"Ids\":5,\"CommandType\":1,\"Value\":0}", sent.get(sent.size() - 1).toString());
        assertTrue(command.getText().toString().endsWith(" " + rain.getString(R.string.rain_hold)));
        assertEquals(Color.BLACK, command.getCurrentTextColor());
        GlobalCommand saved = new GlobalCommand().findFirst(null, "courseID == 1");
        assertTrue(saved.processed);
    }

    @Test
    public void unprocessedAndFailedCommandsAreSavedAndShownRed() {
        signIn("demo", "demo123");
        // Course 3 with systemUniqueID 99 names no course the service has, so each command is
        // refused rather than failing. The screen shows that as the not-processed dialog and red
        // text and still saves the row unprocessed.
        Course unknown = new Course();
        unknown.courseID = 3;
        unknown.courseName = "Unknown";
        unknown.systemUniqueID = 99;
        SelectionHolder.getInstance().course = unknown;
        RainActivity rain = Robolectric.buildActivity(RainActivity.class).setup().get();
        TextView command = (TextView) rain.findViewById(R.id.rain_command);

        button(rain, 0).performClick();
        waitFor(() -> command.getVisibility() == View.VISIBLE);
        assertEquals(rain.getString(R.string.global_not_processed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(rain.getColor(R.color.toro_red), command.getCurrentTextColor());
        assertFalse(((GlobalCommand) new GlobalCommand().findFirst(null, "courseID == 3")).processed);

        // A token the service never issued makes the next send unauthorized: a toast and
        // LoginActivity follow, yet the command is still saved (two rows for course 3) and shown
        // as the last one.
        ToroApiClient.setAuthToken("refused");
        button(rain, 2).performClick();
        waitFor(() -> rain.getString(R.string.global_unauthorized).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.class.getName(), shadowOf(rain).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, new GlobalCommand().findWhere("courseID == 3").size());
        assertTrue(command.getText().toString().endsWith(" " + rain.getString(R.string.rain_remove_hold)));

        // Inside withBaseUrl with deadBaseUrl, the third send gets no answer and must end in the
        // timeout dialog.
        withBaseUrl(deadBaseUrl(), () -> {
            button(rain, 0).performClick();
            waitFor(() -> rain.getString(R.string.global_timeout_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        });
    }
}
