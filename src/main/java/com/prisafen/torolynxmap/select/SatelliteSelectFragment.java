/*
 * Lists the satellites of the group held in SelectionHolder, sorted by satellite number. A tap
 * stores the satellite there and pushes StationSatelliteSelectFragment, whose refresh fetches
 * stations for that satellite. Rows come from a local Satellite query, run on each resume and
 * after each completed fetchSatellites call. A refresh starts by itself only for the first view
 * after onCreate; later views wait for a pull. A failed fetch ends the spinner and leads to login,
 * a timeout dialog or the satellite error dialog.
 */
package com.prisafen.torolynxmap.select;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bitsuites.adapters.HolderAdapter;
import com.bitsuites.adapters.ViewHolder;
import com.bitsuites.database.modelobjects.SortDescriptor;
import com.prisafen.torolynxmap.AppDelegate;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.activities.TabActivity;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Satellite;

import java.util.Arrays;
import java.util.List;

public class SatelliteSelectFragment extends android.support.v4.app.Fragment  implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    SwipeRefreshLayout refreshLayout;
    ListView list;

    // Set in onCreate so that the first created view starts a refresh
    private boolean refreshPending = false;
    /**
     * Adapter for the single-line platform row; bindView labels satellite 3 as "Satellite 3".
     */
    private HolderAdapter<SatelliteHolder> adapter = new HolderAdapter<SatelliteHolder>() {
        @Override
        public View createView(int position, int viewType, View reuseView) {
            return getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
        }

        @Override
        public SatelliteHolder createViewHolder(int position, int viewType, View reuseView) {
            SatelliteHolder item = new SatelliteHolder();

            // text1 is the id of the TextView in simple_list_item_1, so it is looked up once for
            // each new row.
            item.text = (TextView)reuseView.findViewById(android.R.id.text1);

            return item;
        }

        @Override
        public void bindView(int position, int viewType, int resourceID, SatelliteHolder holder, View reuseView) {
            // Only loadSatellites fills the adapter, so each item is a Satellite.
            Satellite item = (Satellite)getItem(position);
            holder.text.setText("Satellite " + item.satelliteNum);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_select, null);

        refreshLayout = (SwipeRefreshLayout)result.findViewById(R.id.select_refreshControl);
        refreshLayout.setOnRefreshListener(this);

        list = (ListView)result.findViewById(R.id.select_list);
        list.setContentDescription(getString(R.string.fragment_select_satellite));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // 24 dp in pixels, for example 72 at density 3.0. It is used as the spinner's end offset
        // so the spinner drops below the top of the list.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        refreshLayout.setProgressViewOffset(false, 0, padding);

        if(refreshPending)
        {
            // The spinner is shown by hand because setRefreshing does not call the listener;
            // onRefresh then starts the actual fetch.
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

        AnalyticsTracker.trackScreen("Satellite Select");

        // Reloading here as well as after a fetch means rows already stored locally appear without
        // waiting for the network.
        loadSatellites();
    }

    private void loadSatellites() {
        List<SortDescriptor> orders = Arrays.asList(
                new SortDescriptor("satelliteNum", true)
        );

        // The filter is built from the group's groupID, for example "groupID == 5", and results
        // are ordered by satelliteNum, ascending.
        this.adapter.setItems(new Satellite().query(orders, "groupID == " + SelectionHolder.getInstance().group.groupID));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Must come before the push, because StationSatelliteSelectFragment passes this satellite
        // to fetchSatelliteStations.
        SelectionHolder.getInstance().satellite = (Satellite)this.adapter.getItem(position);

        ((TabActivity)getActivity()).pushFragment(new StationSatelliteSelectFragment(), getString(R.string.fragment_select_station_satellite));
    }

    @Override
    public void onRefresh() {
        // Fetches satellites for the selected group. onComplete re-queries the local table and
        // onStatus reports why the fetch did not complete.
        WebServiceManager.getInstance().fetchSatellites(SelectionHolder.getInstance().group, new WebServiceManager.CompletionCallback() {
            @Override
            public void onComplete() {
                loadSatellites();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onStatus(boolean unauthorized, boolean timeout) {
                refreshLayout.setRefreshing(false);

                // The first match wins: unauthorized beats timeout, and any other failure shows
                // the satellite-specific dialog.
                if(unauthorized) {
                    AppDelegate.showToast(R.string.global_unauthorized);
                    AppDelegate.startLoginActivity(getActivity());
                } else if(timeout) {
                    AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, getActivity());
                } else {
                    AppDelegate.showErrorDialog(R.string.satellite_error_title, R.string.satellite_error_message, getActivity());
                }
            }
        });
    }

    private static class SatelliteHolder implements ViewHolder {
        public TextView text;
    }
}
