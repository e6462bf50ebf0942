/*
 * Maps a satellite, with its station counts, status flags, message counters and electrical
 * readings, to a database row through ModelObject. getColumnNames gives each property the column
 * name the stored data uses, which often differs in more than capitalisation. getDateFormat
 * supplies one pattern that the base class gets back for every property.
 */
package com.prisafen.torolynxmap.database.modelobjects;

import com.bitsuites.database.modelobjects.ModelObject;

import java.util.List;

public class Satellite extends ModelObject {
    public long satelliteModelTypeID = 0;
    public long groupID = 0;
    public long satelliteID = 0;
    public long systemUniqueID = 0;
    public int statusFlags = 0;
    public int maxSta = 0;
    public int nbrSta = 0;
    public int satelliteNum = 0;
    public int vPCentralLanguage = 0;
    public int vPNumMessagesSent = 0;
    public int vPNumNoReplies = 0;
    public int vPNumRetries = 0;
    public double amps = 0;
    public double nwvpStaOutputTolerance = 0;
    public boolean sensors = false;

    @Override
    public ModelObject createObject() {
        return newInstance();
    }

    public Satellite newInstance() {
        return new Satellite();
    }

    @Override
    public List<String> getColumnNames(String property) {
        // The branches are checked in order, and at most one name is appended per property. A
        // property that matches no branch returns the base list unchanged.
        List<String> columns = super.getColumnNames(property);
        if (property.equals("satelliteModelTypeID")) {
            columns.add("SatelliteModelTypeID");
        } else if (property.equals("statusFlags")) {
            // Several columns keep underscores, for example statusFlags becomes Status_Flags and
            // maxSta becomes Max_Sta, so they cannot be derived by capitalising the property name.
            columns.add("Status_Flags");
        } else if (property.equals("maxSta")) {
            columns.add("Max_Sta");
        } else if (property.equals("nbrSta")) {
            columns.add("Nbr_Sta");
        } else if (property.equals("groupID")) {
            columns.add("GroupID");
        } else if (property.equals("satelliteID")) {
            columns.add("SatelliteID");
        } else if (property.equals("satelliteNum")) {
            columns.add("SatelliteNum");
        } else if (property.equals("systemUniqueID")) {
            columns.add("SystemUniqueID");
        } else if (property.equals("vPCentralLanguage")) {
            columns.add("VPCentralLanguage");
        } else if (property.equals("vPNumMessagesSent")) {
            columns.add("VPNumMessagesSent");
        } else if (property.equals("vPNumNoReplies")) {
            columns.add("VPNumNoReplies");
        } else if (property.equals("vPNumRetries")) {
            columns.add("VPNumRetries");
        } else if (property.equals("amps")) {
            columns.add("Amps");
        } else if (property.equals("nwvpStaOutputTolerance")) {
            // This name upper-cases two of its segments, so it also needs an explicit mapping.
            columns.add("NWVP_STA_Output_Tolerance");
        } else if (property.equals("sensors")) {
            columns.add("Sensors");
        } else if (property.equals("lynxSiteGUID")) {
            columns.add("LynxSiteGUID");
        } else if (property.equals("satelliteName")) {
            columns.add("Name");
        } else if (property.equals("priority")) {
            columns.add("Priority");
        } else if (property.equals("spare1")) {
            columns.add("Spare1");
        } else if (property.equals("spare2")) {
            columns.add("Spare2");
        } else if (property.equals("spare3")) {
            columns.add("Spare3");
        } else if (property.equals("holdUntil")) {
            columns.add("Hold_Until");
        }

        return columns;
    }

    @Override
    public String getDateFormat(String property) {
        // The same pattern is returned for any property: four-digit year, month, day, a literal T,
        // then 24-hour time to the second, with no fraction or zone.
        return "yyyy-MM-dd'T'HH:mm:ss";
    }
}
