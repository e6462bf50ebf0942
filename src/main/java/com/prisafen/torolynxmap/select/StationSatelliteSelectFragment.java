/*
 * Lists the stations of the satellite held in SelectionHolder through a GroupedStationAdapter in
 * SatelliteType filter mode, sortable by five header buttons. Tapping a header either flips that
 * column's direction or switches to that column ascending. setSortOrder hands the order to the
 * adapter and marks the header. sortOrder belongs to the fragment, not the view, so a recreated
 * view keeps the chosen order. Rows are loaded into the adapter when fetchSatelliteStations
 * completes; the first view after onCreate starts that fetch by itself, and later views wait for a
 * pull.
 */
package com.prisafen.torolynxmap.select;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.prisafen.torolynxmap.AppDelegate;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.adapters.GroupedStationAdapter;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Station;

public class StationSatelliteSelectFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout refreshLayout;
    ListView list;
    /**
     * Rebuilt with each view using the SatelliteType filter. setSortOrder calls into it, so it has
     * to be assigned before the first setSortOrder call.
     */
    GroupedStationAdapter adapter;
    /**
     * Header buttons: bindSortButtons attaches their listeners and setSortOrder sets their labels.
     */
    Button groupButton;
    Button satelliteButton;
    Button stationButton;
    Button descriptionButton;
    Button selectedButton;

    // Set in onCreate so that the first created view starts a refresh
    private boolean refreshPending = false;
    /**
     * The default order is description ascending, and the value survives view recreation.
     */
    private Station.SortOrder sortOrder = Station.SortOrder.DescriptionUp;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View result = layoutInflater.inflate(R.layout.fragment_select_station, null);

        groupButton = (Button)result.findViewById(R.id.station_satellite_group);
        satelliteButton = (Button)result.findViewById(R.id.station_satellite_satellite);
        stationButton = (Button)result.findViewById(R.id.station_satellite_station);
        descriptionButton = (Button)result.findViewById(R.id.station_satellite_description);
        selectedButton = (Button)result.findViewById(R.id.station_satellite_selected);

        // This only attaches listeners, so it can run before the adapter is created.
        bindSortButtons();

        refreshLayout = (SwipeRefreshLayout)result.findViewById(R.id.station_satellite_refreshControl);
        refreshLayout.setOnRefreshListener(this);

        // Same layout and adapter class as the area screen; only the filter type differs.
        adapter = new GroupedStationAdapter(getActivity(), getActivity().getLayoutInflater(), GroupedStationAdapter.FilterType.SatelliteType);

        list = (ListView)result.findViewById(R.id.station_satellite_list);
        list.setContentDescription(getString(R.string.fragment_select_station_satellite));
        list.setAdapter(adapter);

        // For example, 24 dp at density 1.5 becomes 36 px, the spinner's end offset.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        refreshLayout.setProgressViewOffset(false, 0, padding);

        // Applies the remembered order to the new adapter and labels. Placed above the adapter
        // line, it would reach a null adapter on the first view.
        setSortOrder(sortOrder);

        if(refreshPending)
        {
            // Drawing the spinner does not call the listener, so onRefresh is invoked here. The
            // flag then stays false for this instance, and rebuilt views skip the automatic fetch.
            refreshLayout.setRefreshing(true);
            onRefresh();

            refreshPending = false;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshPending = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only records the screen; the list is refreshed by the fetch callback, not by resuming.
        AnalyticsTracker.trackScreen("Station Satellite Select");
    }

    /**
     * Each column has an Up/Down pair. Tapping the header while its Up order is active gives Down;
     * tapping it in any other state, including that column's Down, gives Up. From SatelliteUp,
     * tapping Satellite gives SatelliteDown, and tapping Station then gives StationUp.
     */
    private void bindSortButtons() {
        groupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(sortOrder == Station.SortOrder.GroupUp) {
                    setSortOrder(Station.SortOrder.GroupDown);
                } else {
                    setSortOrder(Station.SortOrder.GroupUp);
                }
            }
        });

        satelliteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(sortOrder == Station.SortOrder.SatelliteUp) {
                    setSortOrder(Station.SortOrder.SatelliteDown);
                } else {
                    setSortOrder(Station.SortOrder.SatelliteUp);
                }
            }
        });

        stationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(sortOrder == Station.SortOrder.StationUp) {
                    setSortOrder(Station.SortOrder.StationDown);
                } else {
                    setSortOrder(Station.SortOrder.StationUp);
                }
            }
        });

        descriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(sortOrder == Station.SortOrder.DescriptionUp) {
                    setSortOrder(Station.SortOrder.DescriptionDown);
                } else {
                    setSortOrder(Station.SortOrder.DescriptionUp);
                }
            }
        });

        selectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(sortOrder == Station.SortOrder.SelectedUp) {
                    setSortOrder(Station.SortOrder.SelectedDown);
                } else {
                    setSortOrder(Station.SortOrder.SelectedUp);
                }
            }
        });
    }

    /**
     * All five labels are reset before one is marked. Switching from GroupUp to StationDown, for
     * example, removes the mark from the group header and adds a down triangle to the station
     * header.
     */
    private void setSortOrder(Station.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        adapter.setSortOrder(this.sortOrder);

        groupButton.setText(R.string.station_group);
        satelliteButton.setText(R.string.station_satellite);
        stationButton.setText(R.string.station_station);
        descriptionButton.setText(R.string.station_description);
        selectedButton.setText(R.string.station_selected);

        switch(this.sortOrder) {
            case GroupUp:
                groupButton.setText(getString(R.string.station_group) + " \u25B2");
                break;
            case GroupDown:
                groupButton.setText(getString(R.string.station_group) + " \u25BC");
                break;
            case SatelliteUp:
                satelliteButton.setText(getString(R.string.station_satellite) + " \u25B2");
                break;
            case SatelliteDown:
                satelliteButton.setText(getString(R.string.station_satellite) + " \u25BC");
                break;
            case StationUp:
                stationButton.setText(getString(R.string.station_station) + " \u25B2");
                break;
            case StationDown:
                stationButton.setText(getString(R.string.station_station) + " \u25BC");
                break;
            case DescriptionUp:
                descriptionButton.setText(getString(R.string.station_description) + " \u25B2");
                break;
            case DescriptionDown:
                descriptionButton.setText(getString(R.string.station_description) + " \u25BC");
                break;
            case SelectedUp:
                selectedButton.setText(getString(R.string.station_selected) + " \u25B2");
                break;
            case SelectedDown:
                selectedButton.setText(getString(R.string.station_selected) + " \u25BC");
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Fetches stations for the satellite stored by the satellite screen's item click.
        WebServiceManager.getInstance().fetchSatelliteStations(SelectionHolder.getInstance().satellite, new WebServiceManager.CompletionCallback() {
            @Override
            public void onComplete() {
                // loadStations runs before the spinner stops, so the new rows are in place when
                // the indicator disappears.
                adapter.loadStations();

                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onStatus(boolean unauthorized, boolean timeout) {
                refreshLayout.setRefreshing(false);

                // Unauthorized takes priority over timeout; any other failure shows the station
                // error dialog that the area screen also uses.
                if(unauthorized) {
                    AppDelegate.showToast(R.string.global_unauthorized);
                    AppDelegate.startLoginActivity(getActivity());
                } else if(timeout) {
                    AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, getActivity());
                } else {
                    AppDelegate.showErrorDialog(R.string.station_error_title, R.string.station_error_message, getActivity());
                }
            }
        });
    }
}
