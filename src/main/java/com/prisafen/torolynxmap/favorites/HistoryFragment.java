package com.prisafen.torolynxmap.favorites;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bitsuites.adapters.SectionedAdapter;
import com.bitsuites.adapters.ViewHolder;
import com.bitsuites.database.modelobjects.SortDescriptor;
import com.google.gson.internal.LinkedTreeMap;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.AppPreferences;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.ManualCommand;
import com.prisafen.torolynxmap.database.modelobjects.Station;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Fragment for sent command history.
 */
public class HistoryFragment extends Fragment {
	/*********************************************************************************************
	 * Properties
	 *********************************************************************************************/
	/* UI */
	ListView historyList;

	/*********************************************************************************************
	 * Member Variables
	 *********************************************************************************************/
	/* State */
	/**
	 * Broadcast receiver that reloads the history when stations are updated.
	 */
	private BroadcastReceiver stationsUpdatedReceiver = new BroadcastReceiver () {
		// Runs for each StationsUpdatedNotification broadcast received while registered, and
		// rebuilds every section from the database.
		@Override
		public void onReceive(Context _context, Intent _intent) {
			loadHistory();
		}
	};

	/* Adapter */
	/**
	 * Define the list view adapter to populate with history and selected stations.
	 */
	private SectionedAdapter<ViewHolder> adapter = new SectionedAdapter<ViewHolder>() {
		// Must cover every value getItemViewType returns: 0 for rows without an item index, 1 for
		// command cells and 2 for station cells.
		@Override
		public int getViewTypeCount() {
			/* Rows without an item index, command cells and station cells */
			return 3;
		}

		@Override
		public int getItemViewType(int _position) {
			/* Alternate for every section */
			SectionedAdapter.IndexPath tempItem = getIndexPath(_position);

			// Even sections hold commands and odd sections hold stations. For example, section 4
			// gives type 1 and section 3 gives type 2. loadHistory must keep that alternation.
			return tempItem.row == -1 ? 0 : (tempItem.section % 2) + 1;
		}

		// Even section IDs get the command layout and odd ones the compact station layout.
		// createViewHolder and bindView test the same parity, so all three must change together.
		@Override
		public View createView(int _position, int _sectionId, View _reuse) {
			/* Inflate the layout for the cell views */
			return _sectionId % 2 == 0 ? HistoryFragment.this.getActivity().getLayoutInflater().inflate(R.layout.cell_history, null) : HistoryFragment.this.getActivity().getLayoutInflater().inflate(R.layout.cell_station_compact, null);
		}

		@Override
		public ViewHolder createViewHolder(int _position, int _sectionId, View _reuse) {
			ViewHolder holder;

			if (_sectionId % 2 == 0) {
				/* Command cells */
				HistoryCellHolder tempHolder = new HistoryCellHolder();

				/* Populate the view holder */
				tempHolder.nameText = (TextView) _reuse.findViewById(R.id.cell_history_name);
				tempHolder.dateText = (TextView) _reuse.findViewById(R.id.cell_history_date);
				tempHolder.optionsButton = (Button) _reuse.findViewById(R.id.cell_history_options);

				holder = tempHolder;
			} else {
				/* Station cells */
				CompactStationHolder tempHolder = new CompactStationHolder();

				/* Populate the view holder */
				tempHolder.groupText = (TextView) _reuse.findViewById(R.id.cell_station_compact_group);
				tempHolder.satelliteText = (TextView) _reuse.findViewById(R.id.cell_station_compact_satellite);
				tempHolder.stationText = (TextView) _reuse.findViewById(R.id.cell_station_compact_station);
				tempHolder.descriptionText = (TextView) _reuse.findViewById(R.id.cell_station_compact_description);

				holder = tempHolder;
			}

			return holder;
		}

		@Override
		public void bindView(int _position, int _sectionId, int _itemId, ViewHolder _holder, View _reuse) {
			/* Get the item and populate the cell */
			if (_sectionId % 2 == 0) {
				// This cast holds only because createViewHolder built a HistoryCellHolder for the
				// same even section ID.
				HistoryCellHolder tempHolder = (HistoryCellHolder) _holder;

				/* Populate the cell with command properties */
				final ManualCommand tempCommand = (ManualCommand) getItem(_position);

				tempHolder.nameText.setText(tempCommand.getDescription());
				tempHolder.dateText.setText(tempCommand.getDateSentText());
				// The listener is set again on every bind because rows are reused. It must capture
				// the command now shown in this row, not the one the row was first created for.
				tempHolder.optionsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View _view) {
						/* Show command options menu */
						showCommandMenu(tempCommand);
					}
				});
			} else {
				CompactStationHolder tempHolder = (CompactStationHolder) _holder;

				/* Populate the cell with station properties */
				Station tempStation = (Station) getItem(_position);

				// String.valueOf keeps numeric values away from the setText overload that takes a
				// resource ID.
				tempHolder.groupText.setText(String.valueOf(tempStation.groupNum));
				tempHolder.satelliteText.setText(String.valueOf(tempStation.satelliteNum));
				tempHolder.stationText.setText(String.valueOf(tempStation.stationNum));
				tempHolder.descriptionText.setText(tempStation.stationDescriptor);
			}
		}
	};

	/*********************************************************************************************
	 * Methods
	 *********************************************************************************************/
	/* Life Cycle */
	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstance) {
		/* Inflate the fragment view */
		View tempView = _inflater.inflate(R.layout.fragment_history, null);

		/* Setup the UI controls */
		historyList = (ListView) tempView.findViewById(R.id.history_list);

		// The adapter starts with no sections. It is filled by loadHistory, not here.
		historyList.setAdapter(adapter);

		return tempView;
	}

	@Override
	public void onCreate(Bundle _savedInstance) {
		super.onCreate(_savedInstance);

		/* Specify we have an options menu */
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		/* Track the screen */
		AnalyticsTracker.trackScreen("History");

		/* Load history */
		loadHistory();

		/* Enable the updated station broadcast */
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stationsUpdatedReceiver, new IntentFilter("StationsUpdatedNotification"));
	}

	@Override
	public void onPause() {
		super.onPause();

		/* Disable the updated station broadcast */
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stationsUpdatedReceiver);
	}

	/* Options Menu */
	@Override
	public void onCreateOptionsMenu(Menu _menu, MenuInflater _inflater) {
		/* Inflate the menu */
		_inflater.inflate(R.menu.menu_clear, _menu);

		/* ActionBar mode */
		_menu.findItem(R.id.menu_clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(_menu, _inflater);
	}

	/* Utility */
	/**
	 * Load the history from the database.
	 */
	private void loadHistory() {
		/* Get the previous sent commands */
		// Matches only rows whose user column equals the lowercased user name, with history == 1,
		// in the selected course. Doubling each single quote keeps the name inside the SQL
		// literal, so a'b becomes 'a''b'. courseID is read without a null check, so a course must
		// already be selected.
		List<ManualCommand> tempCommands = new ManualCommand().selectSorted(Arrays.asList(new SortDescriptor("dateSent", false)), "user == '" + AppPreferences.getUserName().toLowerCase().replace("'", "''") + "' AND history == 1 AND courseID == " + SelectionHolder.getInstance().course.courseID);
		// An empty result leaves the adapter with no sections.
		Map tempCommandSet = new LinkedTreeMap<>();
		int counter = 0;

		/* Populate the data map */
		for (ManualCommand command : tempCommands) {
			/* Store command filters to get selected stations from the database */
			List<Station> tempStations = command.getStations();

			/* Sort the station list */
			List<Station> tempSortedStations = Station.sort(Station.SortOrder.DescriptionUp, tempStations);

			/* Add the command and station list to the data set */
			tempCommandSet.put("Command" + counter, Arrays.asList(command));
			// Each command goes in as a one-item list, followed by its stations under the same
			// counter. For example, the third command gives Command2 and Stations2. The even/odd
			// section rule in the adapter relies on this pairing.
			tempCommandSet.put("Stations" + counter, tempSortedStations);
			counter++;
		}

		/* Populate the adapter */
		adapter.setSections(tempCommandSet);
	}

	/**
	 * Method to clear command history from the database.
	 */
	private void clearHistory() {
		/* Confirm before clearing */
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.history_clear_title)
				.setMessage(R.string.history_clear_message)
				.setPositiveButton(R.string.global_clear, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {
						/* Clear all commands from history */
						// Selects every command of this user and course, not only those with
						// history set. Any non-favorite found here is deleted, and favorites are
						// kept with history cleared.
						List<ManualCommand> tempCommands = new ManualCommand().select("user == '" + AppPreferences.getUserName().toLowerCase().replace("'", "''") + "' AND courseID == " + SelectionHolder.getInstance().course.courseID);

						for (ManualCommand command : tempCommands) {
							// history is cleared before the favorite check, so saved favorites
							// drop out of the history query.
							command.history = false;

							/* If the command is a favorite, simply remove it from history */
							if (command.favorite) {
								command.save();
							} else {
								command.delete();
							}
						}

						/* Repopulate the history */
						loadHistory();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {

					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	/**
	 * Prompt to set the station list to the commands stations or save the command as a favorite.
	 *
	 * @param _command Command to set station list to or save to favorites
	 */
	public void showCommandMenu(final ManualCommand _command) {
		/* Define options */
		List<String> tempOptions = new ArrayList<>();

		// Option 0 is always the set-list action. The add-favorite action is listed as option 1
		// only for non-favorites, so _which == 1 never reaches a command that is already a
		// favorite.
		tempOptions.add(getString(R.string.history_set_list));

		if (!_command.favorite) {
			tempOptions.add(getString(R.string.history_add_favorite));
		}

		/* Create the options list */
		new AlertDialog.Builder(getActivity())
				.setTitle(_command.getDescription())
				.setItems(tempOptions.toArray(new String[tempOptions.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {
						/* Determine action based on selected option */
						if (_which == 0) {
							/* Clear the existing list */
							// All selected stations of the course are cleared first. Afterwards
							// the selection is exactly this command's stations, not a union with
							// the previous list.
							List<Station> tempStations = new Station().select("selected == 1 AND courseID == " + SelectionHolder.getInstance().course.courseID);

							for (Station station : tempStations) {
								station.selected = false;
								station.save();
							}

							/* Select each of the command's stations */
							for (Station station : _command.getStations()) {
								station.selected = true;
								station.save();
							}
						} else if (_which == 1) {
							/* Change the command to a favorite */
							_command.favorite = true;
							// Marking it a favorite also clears favoriteName. The history flag is
							// left as it is, so the command stays in history.
							_command.favoriteName = null;
							_command.save();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {

					}
				})
				.show();
	}

	/* Options */
	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		boolean tempResult;

		// Returning true marks the clear item as handled. Every other item falls through to the
		// superclass.
		switch (_item.getItemId()) {
			case R.id.menu_clear:
				/* Prompt to clear the history */
				clearHistory();
				tempResult = true;

				break;
			default:
				tempResult = super.onOptionsItemSelected(_item);
		}

		return tempResult;
	}

	/*********************************************************************************************
	 * Subclasses
	 *********************************************************************************************/
	/**
	 * Class to hold references to the cell views.
	 */
	private static class HistoryCellHolder implements ViewHolder {
		public TextView nameText;
		public TextView dateText;
		public Button optionsButton;
	}

	/**
	 * Class to hold references to the compact cell views.
	 */
	private static class CompactStationHolder implements ViewHolder {
		public TextView groupText;
		public TextView satelliteText;
		public TextView stationText;
		public TextView descriptionText;
	}
}
