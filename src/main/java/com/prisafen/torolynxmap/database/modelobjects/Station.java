/*
 * Maps a station to a row keyed by systemUniqueID and sorts station lists for display. sort picks
 * one of ten orders. Each order is a chain of single-field comparators joined by
 * SortField.combine, which tries them in turn until one differs. Each Down order wraps the whole
 * chain in SortField.reversed, so its tie-breakers are reversed as well. ManualCommand reads
 * areaID, holeNum and stationNum from these rows when it builds command strings.
 */
package com.prisafen.torolynxmap.database.modelobjects;

import com.bitsuites.database.modelobjects.ModelObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Station extends ModelObject {
    public long decoderAddress = 0;
    public long systemUniqueID = 0;
    public long courseID = 0;
    public long satelliteID = 0;
    public long areaID = 0;
    public int decoderStationOffset = 0;
    public int groupNum = 0;
    public int stationNum = 0;
    public int satelliteNum = 0;
    public int holeNum = 0;
    public String stationDescriptor;

    public boolean selected = false;

    @Override
    public ModelObject createObject() {
        return newInstance();
    }

    public Station newInstance() {
        return new Station();
    }

    @Override
    public String getPrimaryKey() {
        return "systemUniqueID";
    }

    @Override
    public List<String> getColumnNames(String property) {
        List<String> columns = super.getColumnNames(property);
        if (property.equals("decoderAddress")) {
            columns.add("DecoderAddress");
        } else if (property.equals("decoderStationOffset")) {
            columns.add("DecoderStationOffset");
        } else if (property.equals("groupNum")) {
            columns.add("GroupNum");
        } else if (property.equals("stationNum")) {
            columns.add("StationNum");
        } else if (property.equals("systemUniqueID")) {
            columns.add("SystemUniqueID");
        } else if (property.equals("courseID")) {
            columns.add("CourseID");
        } else if (property.equals("satelliteID")) {
            columns.add("SatelliteID");
        } else if (property.equals("areaID")) {
            // areaID is stored in HoleAreaID, the same column name that Area uses for its own
            // areaID.
            columns.add("HoleAreaID");
        } else if (property.equals("satelliteNum")) {
            columns.add("SatelliteNum");
        } else if (property.equals("stationDescriptor")) {
            columns.add("StationDescriptor");
        }
        return columns;
    }

    /**
     * Sorts the given list in place and returns that same list, so the caller's list is reordered
     * too. Collections.sort is stable, so stations that tie on every compared field keep their
     * earlier relative order. A null sortOrder throws when the switch reads it.
     */
    public static List<Station> sort(SortOrder sortOrder, List<Station> stations) {
        switch (sortOrder) {
            case GroupUp:
                Collections.sort(stations, SortField.combine(
                        SortField.GROUP_SORT
                        , SortField.SATELLITE_SORT
                        , SortField.DESCRIPTION_SORT));
                break;
            case GroupDown:
                // Reversing after combining flips every tie-breaker as well. GroupDown orders by
                // group descending, then satellite descending, then descriptor descending.
                Collections.sort(stations, SortField.reversed(SortField.combine(
                        SortField.GROUP_SORT
                        , SortField.SATELLITE_SORT
                        , SortField.DESCRIPTION_SORT)));
                break;
            case SatelliteUp:
                Collections.sort(stations, SortField.combine(
                        SortField.SATELLITE_SORT
                        , SortField.GROUP_SORT
                        , SortField.DESCRIPTION_SORT));
                break;
            case SatelliteDown:
                Collections.sort(stations, SortField.reversed(SortField.combine(
                        SortField.SATELLITE_SORT
                        , SortField.GROUP_SORT
                        , SortField.DESCRIPTION_SORT)));
                break;
            case StationUp:
                Collections.sort(stations, SortField.combine(
                        SortField.STATION_SORT
                        , SortField.GROUP_SORT
                        , SortField.SATELLITE_SORT
                        , SortField.DESCRIPTION_SORT));
                break;
            case StationDown:
                Collections.sort(stations, SortField.reversed(SortField.combine(
                        SortField.STATION_SORT
                        , SortField.GROUP_SORT
                        , SortField.SATELLITE_SORT
                        , SortField.DESCRIPTION_SORT)));
                break;
            case DescriptionUp:
                Collections.sort(stations, SortField.combine(
                        SortField.DESCRIPTION_SORT
                        , SortField.GROUP_SORT
                        , SortField.SATELLITE_SORT
                        , SortField.STATION_SORT));
                break;
            case DescriptionDown:
                Collections.sort(stations, SortField.reversed(SortField.combine(
                        SortField.DESCRIPTION_SORT
                        , SortField.GROUP_SORT
                        , SortField.SATELLITE_SORT
                        , SortField.STATION_SORT)));
                break;
            case SelectedUp:
                // Selected stations come first, then the rest are ordered by descriptor, group,
                // satellite and station. In SelectedDown, unselected stations come first.
                Collections.sort(stations, SortField.combine(
                        SortField.SELECTION_SORT
                        , SortField.DESCRIPTION_SORT
                        , SortField.GROUP_SORT
                        , SortField.SATELLITE_SORT
                        , SortField.STATION_SORT));
                break;
            case SelectedDown:
                Collections.sort(stations, SortField.reversed(SortField.combine(
                        SortField.SELECTION_SORT
                        , SortField.DESCRIPTION_SORT
                        , SortField.GROUP_SORT
                        , SortField.SATELLITE_SORT
                        , SortField.STATION_SORT)));
                break;
        }

        return stations;
    }

    /**
     * Single-field station comparators, each ascending, with SELECTION_SORT ranking selected
     * stations first.
     */
    enum SortField implements Comparator<Station> {
        STATION_SORT {
            @Override
            public int compare(Station station, Station compareStation) {
                // Compares the two numbers directly and returns -1, 0 or 1, with no subtraction
                // that could overflow.
                return Integer.valueOf(station.stationNum)
                        .compareTo(compareStation.stationNum);
            }
        }, GROUP_SORT {
            @Override
            public int compare(Station station, Station compareStation) {
                return Integer.valueOf(station.groupNum)
                        .compareTo(compareStation.groupNum);
            }
        }, SATELLITE_SORT {
            @Override
            public int compare(Station station, Station compareStation) {
                return Integer.valueOf(station.satelliteNum)
                        .compareTo(compareStation.satelliteNum);
            }
        }, DESCRIPTION_SORT {
            // "*" descriptors sort after all others
            @Override
            public int compare(Station station, Station compareStation) {
                // Case-insensitive equality returns 0 before the "*" checks, so two "*" stations
                // tie. For "b", "*" and "A", the order is A, b, *. A null descriptor on the first
                // station throws at once, so sorted stations need descriptors.
                if (station.stationDescriptor.equalsIgnoreCase(compareStation.stationDescriptor)) {
                    return 0;
                } else if (station.stationDescriptor.equalsIgnoreCase("*")) {
                    return 1;
                } else if (compareStation.stationDescriptor.equalsIgnoreCase("*")) {
                    return -1;
                } else {
                    return station.stationDescriptor.compareToIgnoreCase(compareStation.stationDescriptor);
                }
            }
        }, SELECTION_SORT {
            // selected stations come first
            @Override
            public int compare(Station station, Station compareStation) {
                // The arguments are swapped, so a selected station compared with an unselected one
                // gives false.compareTo(true), which is -1, and the selected station comes first.
                return Boolean.valueOf(compareStation.selected).compareTo(station.selected);
            }
        };

        public static Comparator<Station> reversed(Comparator<Station> comparator) {
            return new Comparator<Station>() {
                @Override
                public int compare(Station station, Station compareStation) {
                    // Negating flips the order. The wrapped comparators return -1, 0, 1 or small
                    // character differences, so the product does not overflow.
                    return comparator.compare(station, compareStation) * -1;
                }
            };
        }

        public static Comparator<Station> combine(final SortField... fields) {
            return new Comparator<Station>() {
                public int compare(Station station1, Station station2) {
                    // Fields are tried in the given order, and the first nonzero result decides.
                    // If every field ties, or no fields are given, the stations compare as equal.
                    for (SortField field : fields) {
                        int result = field.compare(station1, station2);
                        if (result != 0) {
                            return result;
                        }
                    }
                    return 0;
                }
            };
        }

    }

    /**
     * Pairs of display orders: each Up order is one comparator chain, and its Down partner is that
     * same chain reversed.
     */
    public enum SortOrder {
        GroupUp,
        GroupDown,
        SatelliteUp,
        SatelliteDown,
        StationUp,
        StationDown,
        DescriptionUp,
        DescriptionDown,
        SelectedUp,
        SelectedDown
    }
}
