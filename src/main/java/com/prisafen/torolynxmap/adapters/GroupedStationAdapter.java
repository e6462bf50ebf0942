/*
 * Loads stations from the local database for the current SelectionHolder course, sorts them and
 * shows them in a SectionedAdapter. The filter type chooses the query: stations marked selected,
 * those of the chosen satellite, or those of the chosen area. Each row's checkbox writes the
 * station's selected flag straight back to storage. The list itself is rebuilt only when
 * loadStations or setSortOrder runs again.
 */
package com.prisafen.torolynxmap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bitsuites.adapters.SectionedAdapter;
import com.bitsuites.adapters.ViewHolder;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Station;

import java.util.ArrayList;
import java.util.List;

public class GroupedStationAdapter extends SectionedAdapter<GroupedStationAdapter.GroupedStationViewHolder> {
	public enum FilterType {
		AreaType,
		SatelliteType,
		ReviewType
	}
	
    Context context;
    LayoutInflater inflater;
    List<Station> stations;
    /**
     * Field initializers run before the constructor body, so the first load always sorts by
     * DescriptionUp.
     */
    Station.SortOrder sortOrder = Station.SortOrder.DescriptionUp;
    FilterType filterType = FilterType.ReviewType;
	
	public GroupedStationAdapter(Context context, LayoutInflater inflater, FilterType filterType) {
		super();
		this.context = context;
		this.inflater = inflater;
		this.filterType = filterType;
		// Loading in the constructor means SelectionHolder must already hold the course, and the
		// satellite or area if needed, when the adapter is built.
		loadStations();
	}
	
	public void loadStations() {
		// Starts as an empty list, so a missing selection shows no rows.
		stations = new ArrayList<Station>();
		if( this.filterType == FilterType.ReviewType)
		{
			if( SelectionHolder.getInstance().course != null ) {
				// Review mode lists only the course's stations whose selected column is 1.
				stations = new Station().findWhere("selected == 1 AND courseID == " + SelectionHolder.getInstance().course.courseID);
			}
		}
		else if( this.filterType == FilterType.SatelliteType)
		{
			if( SelectionHolder.getInstance().course != null && SelectionHolder.getInstance().satellite != null ) {
				// For example, satellite 3 on course 7 gives "satelliteID == 3 AND courseID == 7".
				stations = new Station().findWhere("satelliteID == " + SelectionHolder.getInstance().satellite.satelliteID + " AND courseID == " + SelectionHolder.getInstance().course.courseID);
			}
		}
		else if( this.filterType == FilterType.AreaType)
		{
			if( SelectionHolder.getInstance().course != null && SelectionHolder.getInstance().area != null ) {
				stations = new Station().findWhere("areaID == " + SelectionHolder.getInstance().area.areaID + " AND courseID == " + SelectionHolder.getInstance().course.courseID);
			}
		}

		// Every load ends with a sort and setItems, so the adapter never shows an unsorted list.
		setSortOrder(sortOrder);
	}

	public void setSortOrder( Station.SortOrder sortOrder ) {
		this.sortOrder = sortOrder;
		// Sorts the stations again and hands the result to the adapter. Calling it with the
		// current order re-applies the sort.
		this.stations = Station.sort(this.sortOrder, this.stations);
		setItems(this.stations);
	}

	@Override
	public View createCellView(int section, int row, View cachedView) {
		return inflater.inflate(R.layout.cell_station, null);
	}

	@Override
	public GroupedStationViewHolder createViewHolder(int section, int row, View view) {
		GroupedStationViewHolder holder = new GroupedStationViewHolder();
		
		holder.groupView = (TextView) view.findViewById(R.id.cell_station_group);
		holder.satelliteView = (TextView) view.findViewById(R.id.cell_station_satellite);
		holder.stationView = (TextView) view.findViewById(R.id.cell_station_station);
		holder.descriptionView = (TextView) view.findViewById(R.id.cell_station_description);
		holder.selectedBox = (CheckBox) view.findViewById(R.id.cell_station_selected);
		
		return holder;
	}
	
	@Override
	public void bindViewHolder(int position, int section, int row, GroupedStationViewHolder holder, View cellView) {
		final Station station = (Station) getItem(position);
		
		holder.groupView.setText(String.valueOf(station.groupNum));
		holder.satelliteView.setText(String.valueOf(station.satelliteNum));
		holder.stationView.setText(String.valueOf(station.stationNum));
		holder.descriptionView.setText(station.stationDescriptor);
		holder.selectedBox.setChecked(station.selected);
		
		// The listener reads the box state after the click and saves the station at once. In
		// review mode an unchecked row stays listed until loadStations runs again.
		holder.selectedBox.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				station.selected = ((CheckBox)v).isChecked();
				station.save();
			}
		});
	}
	
	
	public static class GroupedStationViewHolder implements ViewHolder {
		public TextView groupView;
		public TextView satelliteView;
		public TextView stationView;
		public TextView descriptionView;
		public CheckBox selectedBox;
	}
}
