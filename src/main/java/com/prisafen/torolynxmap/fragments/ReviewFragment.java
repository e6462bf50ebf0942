/*
 * Lists the current course's stations through GroupedStationAdapter in review mode. The user can
 * sort them by tapping one of five column header buttons, or clear every selection from an
 * options-menu item. Each header toggles its column between ascending and descending. setSortOrder
 * passes the chosen order to the adapter and relabels the headers so that only the active one
 * shows an arrow. The stations are reloaded from the database on resume and after a clear.
 */
package com.prisafen.torolynxmap.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.adapters.GroupedStationAdapter;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Station;

import java.util.List;

public class ReviewFragment extends Fragment {

    Button groupButton;
    Button satelliteButton;
    Button stationButton;
    Button descriptionButton;
    Button selectedButton;
    ListView reviewList;

    /**
     * Created in onCreateView; it must exist before setSortOrder or loadStations is called.
     */
    GroupedStationAdapter stationAdapter;

    /**
     * Starts at DescriptionUp. Because onCreateView passes this field to setSortOrder, a rebuilt
     * view in the same fragment instance keeps the last order the user chose.
     */
    private Station.SortOrder sortOrder = Station.SortOrder.DescriptionUp;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Overridden Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_review, null);

        groupButton = (Button)view.findViewById(R.id.review_group);
        satelliteButton = (Button)view.findViewById(R.id.review_satellite);
        stationButton = (Button)view.findViewById(R.id.review_station);
        descriptionButton = (Button)view.findViewById(R.id.review_description);
        selectedButton = (Button)view.findViewById(R.id.review_selected);

        // The listeners may be attached before the adapter exists, because they only touch it when
        // clicked.
        setupSortListeners();

        // The adapter must be assigned before the setSortOrder call below, which calls straight
        // into it and relabels the buttons found above.
        stationAdapter = new GroupedStationAdapter(getActivity(), getActivity().getLayoutInflater(), GroupedStationAdapter.FilterType.ReviewType);
        reviewList = (ListView)view.findViewById(R.id.review_list);
        reviewList.setAdapter(stationAdapter);

        // Default the sort order to Description Up
        setSortOrder(sortOrder);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen("Review Stations");
        // Reloading on every resume picks up selection changes made while this screen was not in
        // front.
        stationAdapter.loadStations();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_clear, menu);
        // Forces the clear item to appear in the action bar rather than in the overflow menu.
        menu.findItem(R.id.menu_clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private API Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setupSortListeners() {
        // Every header follows the same rule: tapping the column that is active and ascending
        // switches it to descending, and any other state selects that column ascending. Example:
        // from DescriptionUp, a description tap gives DescriptionDown, another gives
        // DescriptionUp, and a group tap then gives GroupUp.
        groupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortOrder == Station.SortOrder.GroupUp) {
                    setSortOrder(Station.SortOrder.GroupDown);
                } else {
                    setSortOrder(Station.SortOrder.GroupUp);
                }
            }
        });
        satelliteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortOrder == Station.SortOrder.SatelliteUp) {
                    setSortOrder(Station.SortOrder.SatelliteDown);
                } else {
                    setSortOrder(Station.SortOrder.SatelliteUp);
                }
            }
        });
        stationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortOrder == Station.SortOrder.StationUp) {
                    setSortOrder(Station.SortOrder.StationDown);
                } else {
                    setSortOrder(Station.SortOrder.StationUp);
                }
            }
        });
        descriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortOrder == Station.SortOrder.DescriptionUp) {
                    setSortOrder(Station.SortOrder.DescriptionDown);
                } else {
                    setSortOrder(Station.SortOrder.DescriptionUp);
                }
            }
        });
        selectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortOrder == Station.SortOrder.SelectedUp) {
                    setSortOrder(Station.SortOrder.SelectedDown);
                } else {
                    setSortOrder(Station.SortOrder.SelectedUp);
                }

            }
        });
    }

    /**
     * Stores the order and hands it to the adapter. It then resets all five labels to plain text
     * before the switch appends ▲ or ▼ to the one matching label; without the reset, the
     * previously active header would keep its arrow.
     */
    private void setSortOrder(Station.SortOrder so) {
        sortOrder = so;
        stationAdapter.setSortOrder(sortOrder);
        groupButton.setText(R.string.station_group);
        satelliteButton.setText(R.string.station_satellite);
        stationButton.setText(R.string.station_station);
        descriptionButton.setText(R.string.station_description);
        selectedButton.setText(R.string.station_selected);
        switch (sortOrder) {
            case GroupUp:
                groupButton.setText(getString(R.string.station_group) + " ▲");
                break;
            case GroupDown:
                groupButton.setText(getString(R.string.station_group) + " ▼");
                break;
            case SatelliteUp:
                satelliteButton.setText(getString(R.string.station_satellite) + " ▲");
                break;
            case SatelliteDown:
                satelliteButton.setText(getString(R.string.station_satellite) + " ▼");
                break;
            case StationUp:
                stationButton.setText(getString(R.string.station_station) + " ▲");
                break;
            case StationDown:
                stationButton.setText(getString(R.string.station_station) + " ▼");
                break;
            case DescriptionUp:
                descriptionButton.setText(getString(R.string.station_description) + " ▲");
                break;
            case DescriptionDown:
                descriptionButton.setText(getString(R.string.station_description) + " ▼");
                break;
            case SelectedUp:
                selectedButton.setText(getString(R.string.station_selected) + " ▲");
                break;
            case SelectedDown:
                selectedButton.setText(getString(R.string.station_selected) + " ▼");
                break;
            // Any order not listed above leaves all five labels plain.
            default:
                break;
        }
    }

    /**
     * Offers the same confirmation text as the manual operations screen. On confirm it reloads
     * this list instead of a count.
     */
    private void showClearDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.review_clear_title)
                .setMessage(R.string.review_clear_message)
                .setPositiveButton(R.string.global_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Clears every selected station in the current course, not only the ones
                        // the list shows.
                        List<Station> selectedStations = new Station().findWhere("selected == 1 AND courseID == " + SelectionHolder.getInstance().course.courseID);
                        for (Station station : selectedStations) {
                            station.selected = false;
                            station.update();
                        }
                        // Reloads the adapter so the list shows the cleared flags.
                        stationAdapter.loadStations();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true to mark the clear item as consumed; any other item is passed to the
        // superclass, whose result is returned.
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.menu_clear:
                showClearDialog();
                break;

            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }
}
