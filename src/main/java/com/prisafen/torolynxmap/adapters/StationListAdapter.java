/*
 * Shows the stations linked to a given list of locations for the selected course. It gathers the
 * locations' station IDs, queries the local database for matching stations, sorts them by
 * description, and binds each one to a title and a checkbox. The title format depends on the hole
 * selection mode preference. The checkbox saves each station's selected flag straight to storage.
 */
package com.prisafen.torolynxmap.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bitsuites.adapters.SectionedAdapter;
import com.bitsuites.adapters.ViewHolder;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.config.AppPreferences;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Location;
import com.prisafen.torolynxmap.database.modelobjects.Station;

import java.util.ArrayList;
import java.util.List;

public class StationListAdapter extends SectionedAdapter<StationListAdapter.StationViewHolder> {
    Context context;
    LayoutInflater inflater;
    List<Station> stations;

    /**
     * Kept so that loadStations can rebuild the list from the same locations later.
     */
    List<Location> locations;
	
	public StationListAdapter(Context context, LayoutInflater inflater, List<Location> locations) {
		super();
		this.context = context;
		this.inflater = inflater;
		this.locations = locations;
		loadStations();
	}
	
	public void loadStations() {
		List<String> stationIDs = new ArrayList<String>();
		for( Location location : locations )
		{
			// Each location adds one ID. Duplicate IDs only repeat a value inside the IN list.
			stationIDs.add(String.valueOf(location.stationSUID));
		}
		
		// Example: course 5 with locations for stations 12 and 40 gives "courseID == 5 AND
		// systemUniqueID IN (12,40)". SelectionHolder's course must not be null here.
		stations = new Station().findWhere(
				"courseID == " + SelectionHolder.getInstance().course.courseID + " AND systemUniqueID IN (" + TextUtils.join(",", stationIDs) + ")");
		stations = Station.sort(Station.SortOrder.DescriptionUp, stations);
		setItems(stations);
	}

	@Override
	public View createCellView(int section, int row, View cachedView) {
		return inflater.inflate(R.layout.cell_station_info, null);
	}

	@Override
	public StationViewHolder createViewHolder(int section, int row, View view) {
		StationViewHolder holder = new StationViewHolder();
		
		holder.titleView = (TextView) view.findViewById(R.id.cell_station_info_title);
		holder.selectedBox = (CheckBox) view.findViewById(R.id.cell_station_info_selected);
		
		return holder;
	}
	
	@Override
	public void bindViewHolder(int position, int section, int row, StationViewHolder holder, View cellView) {
		final Station station = (Station) getItem(position);
		
		// Hole mode puts the descriptor first, as in "Front (1-2-3)". Otherwise the numbers come
		// first, as in "1-2-3 (Front)".
		if(AppPreferences.isHoleSelectionMode())
		{
			holder.titleView.setText(station.stationDescriptor + " (" + String.valueOf(station.groupNum) + "-" + String.valueOf(station.satelliteNum) + "-" + String.valueOf(station.stationNum) + ")");
		}
		else
		{
			holder.titleView.setText(String.valueOf(station.groupNum) + "-" + String.valueOf(station.satelliteNum) + "-" + String.valueOf(station.stationNum) + " (" + station.stationDescriptor + ")");
		}
		holder.selectedBox.setChecked(station.selected);
		
		// Listeners are set again on each bind, so a recycled row saves the station it now shows.
		holder.selectedBox.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				station.selected = ((CheckBox)v).isChecked();
				station.save();
			}
		});
	}
	
	
	public static class StationViewHolder implements ViewHolder {
		public TextView titleView;
		public CheckBox selectedBox;
	}
}
