/*
 * Represents a command aimed at a chosen set of stations. It is stored locally with history and
 * favorite flags, sent as JSON, and can be expanded into per-station command strings. The
 * constructor flattens the stations into a comma-separated list of their system unique IDs.
 * getStations and buildCommandStrings turn that list back into Station rows through a query that
 * also filters by the course held in SelectionHolder. A course must therefore be selected before
 * either runs.
 */
package com.prisafen.torolynxmap.database.modelobjects;

import android.content.Context;
import android.text.TextUtils;

import com.bitsuites.database.modelobjects.ModelObject;
import com.google.gson.JsonObject;
import com.prisafen.torolynxmap.AppDelegate;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.config.AppPreferences;
import com.prisafen.torolynxmap.config.SelectionHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ManualCommand extends ModelObject {

    public String user;
    public long courseId;
    public String stationIds;
    public int commandType = 0;
    public int commandValue = 0;
    public Date dateSent;
    public boolean history = true;
    public boolean favorite = false;
    public String favoriteName;
    public boolean processed = false;

    @Override
    public ModelObject createObject() {
        return newInstance();
    }

    public ManualCommand() {

    }

    public ManualCommand(long courseId, List<Station> stations, int commandType, int commandValue) {
        // The user name is stored lowercased.
        this.user = AppPreferences.getUserName().toLowerCase();
        this.courseId = courseId;
        this.commandType = commandType;
        this.commandValue = commandValue;

        List<String> stationSUIDs = new ArrayList<>();
        for (Station station : stations) {
            stationSUIDs.add(String.valueOf(station.systemUniqueID));
        }

        // For stations with IDs 101 and 205 this gives "101,205". An empty station list gives an
        // empty string.
        this.stationIds = TextUtils.join(",", stationSUIDs);
    }

    public ManualCommand newInstance() {
        return new ManualCommand();
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        // Ids is sent as the comma-separated string itself, not as a JSON array.
        json.addProperty("Ids", stationIds);
        json.addProperty("CommandType", commandType);
        json.addProperty("Value", commandValue);
        return json.toString();
    }

    public List<Station> getStations() {
        // The stored ID list is placed directly inside the IN clause. The course filter comes from
        // the course currently selected in SelectionHolder, which must be non-null.
        return new Station().findWhere("courseID == " + SelectionHolder.getInstance().course.courseID +
                " AND systemUniqueID IN (" + stationIds + ")");
    }

    public String getDateSentText() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm");
        // Throws if dateSent is null. The output is month/day followed by 24-hour time.
        return dateFormat.format(dateSent);
    }

    public String getDescription() {
        Context context = AppDelegate.getAppContext();
        String description = "";

        // Type 0 shows commandValue divided by 60 with integer division, so 150 becomes 2. Types 2
        // and 4 use the raw value, with type 4 adding a percent sign. An unknown type returns an
        // empty string.
        if (commandType == 0) {
            description = context.getString(R.string.history_start, commandValue / 60);
        } else if (commandType == 1) {
            description = context.getString(R.string.history_stop);
        } else if (commandType == 2) {
            description = context.getString(R.string.history_hold, commandValue);
        } else if (commandType == 3) {
            description = context.getString(R.string.history_remove);
        } else if (commandType == 4) {
            description = context.getString(R.string.history_percent_adjust) + commandValue + "%";
        }

        return description;
    }

    public String getDisplayName() {
        // A command without a favorite name shows three dashes.
        return favoriteName == null ? "---" : favoriteName;
    }

    public List<String> buildCommandStrings() {

        List<String> commandStrings = new ArrayList<>();

        // If getStations returns null, the result is an empty list.
        List<Station> stations = getStations();
        if (stations != null) {
            for (Station station : stations) {
                // Builds "*867", then the selected course's system unique ID unpadded, then area
                // padded to 3 digits, hole to 2, station to 2 and value to 3, then "#". For course
                // 12, area 5, hole 7, station 3 and value 10, the result is *867120050703010#.
                // Numbers wider than their width are not truncated.
                commandStrings.add("*867" + SelectionHolder.getInstance().course.systemUniqueID +
                        String.format("%03d", station.areaID) +
                        String.format("%02d", station.holeNum) +
                        String.format("%02d", station.stationNum) +
                        String.format("%03d", commandValue) + "#");
            }
        }

        return commandStrings;
    }
}
