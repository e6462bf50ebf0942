/*
 * Represents a command aimed at a whole system through its systemUniqueID, stored locally as a row
 * and sent as JSON. The JSON carries only the ID, type and value, while courseID, processed and
 * dateSent stay local. getDescription turns the stored send time and type into one display line.
 */
package com.prisafen.torolynxmap.database.modelobjects;

import android.content.Context;

import com.bitsuites.database.modelobjects.ModelObject;
import com.google.gson.JsonObject;
import com.prisafen.torolynxmap.AppDelegate;
import com.prisafen.torolynxmap.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GlobalCommand extends ModelObject {
    public long courseID = 0;
    public long systemUniqueID = 0;
    public int commandType = 0;
    public int commandValue = 0;
    public boolean processed = false;
    public Date dateSent;

    @Override
    public ModelObject createObject() {
        return newInstance();
    }

    public GlobalCommand() {

    }

    public GlobalCommand(long courseID, long systemUniqueID, int commandType, int commandValue) {
        this.courseID = courseID;
        this.systemUniqueID = systemUniqueID;
        this.commandType = commandType;
        this.commandValue = commandValue;
    }

    public GlobalCommand newInstance() {
        return new GlobalCommand();
    }

    public String getDescription() {
        Context context = AppDelegate.getAppContext();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm");
        // dateSent must be set before this runs, because SimpleDateFormat.format throws on a null
        // date. The pattern gives month/day followed by 24-hour time.
        String detail = String.format("%s ", dateFormat.format(dateSent));

        // Types 0, 1 and 2 append the rain_stop, rain_hold and rain_remove_hold strings. Any other
        // type leaves only the time and a trailing space.
        if (commandType == 0) {
            detail += context.getString(R.string.rain_stop);
        } else if (commandType == 1) {
            detail += context.getString(R.string.rain_hold);
        } else if (commandType == 2) {
            detail += context.getString(R.string.rain_remove_hold);
        }

        return detail;
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        // Ids is a single number here, whereas ManualCommand sends a comma-separated string under
        // the same key.
        json.addProperty("Ids", systemUniqueID);
        json.addProperty("CommandType", commandType);
        json.addProperty("Value", commandValue);
        return json.toString();
    }
}
