package com.prisafen.torolynxmap.favorites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.activities.TabActivity;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.AppPreferences;

/**
 * Fragment for holding the options screen.
 */
public class OptionsFragment extends Fragment implements View.OnClickListener {
	/*********************************************************************************************
	 * Properties
	 *********************************************************************************************/
	/* UI */
	Button historyButton;
	Button favoritesButton;
	Button stationModeButton;
	CheckBox autoClearCheckbox;

	/*********************************************************************************************
	 * Methods
	 *********************************************************************************************/
	/* Life Cycle */
	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstance) {
		/* Inflate the fragment view */
		View tempView = _inflater.inflate(R.layout.fragment_options, null);

		/* Setup the UI controls */
		historyButton = (Button) tempView.findViewById(R.id.options_history_button);
		favoritesButton = (Button) tempView.findViewById(R.id.options_favorites_button);
		stationModeButton = (Button) tempView.findViewById(R.id.options_station_mode_button);
		autoClearCheckbox = (CheckBox) tempView.findViewById(R.id.options_auto_clear_checkbox);

		/* Set the button actions */
		historyButton.setOnClickListener(this);
		favoritesButton.setOnClickListener(this);
		stationModeButton.setOnClickListener(this);
		autoClearCheckbox.setOnClickListener(this);

		return tempView;
	}

	@Override
	public void onResume() {
		super.onResume();

		/* Track the screen */
		AnalyticsTracker.trackScreen("Options");

		/* Set the auto-clear checkbox */
		autoClearCheckbox.setChecked(AppPreferences.isAutoClearStations());
	}

	/* Utility */
	/**
	 * Show an alert for selecting the station selection mode.
	 */
	private void showModeDialog() {
		// Index 0 is hole mode and index 1 is satellite mode, in the order of tempModes. The
		// handler below maps back with _which == 0.
		String[] tempModes = { getString(R.string.options_mode_hole), getString(R.string.options_mode_satellite) };
		int tempSelected = AppPreferences.isHoleSelectionMode() ? 0 : 1;

		/* Show the dialog */
		new AlertDialog.Builder(getActivity())
			.setSingleChoiceItems(tempModes, tempSelected, new DialogInterface.OnClickListener() {
				// Dismisses on the first tap, so a mode applies at once with no confirm button.
				// Cancel changes nothing.
				@Override
				public void onClick(DialogInterface _dialog, int _which) {
					/* Hide the dialog */
					_dialog.dismiss();

					/* Set the selected mode */
					((TabActivity) getActivity()).setSelectionMode(_which == 0);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Save the auto-clear station list checkbox value.
	 */
	private void saveAutoClear() {
		// Written on every click, so the preference always follows the checked state. onResume() sets the
		// box back from the preference.
		AppPreferences.setAutoClearStations(autoClearCheckbox.isChecked());
	}

	/* User Interaction */
	@Override
	public void onClick(View _view) {
		// All four controls share this listener and are told apart by identity. A new control
		// needs both setOnClickListener(this) and a branch here.
		if (_view == historyButton) {
			/* Show the history screen */
			((TabActivity) getActivity()).pushFragment(new HistoryFragment(), getString(R.string.fragment_history));
		} else if (_view == favoritesButton) {
			/* Show the favorites screen */
			((TabActivity) getActivity()).pushFragment(new FavoritesFragment(), getString(R.string.fragment_favorites));
		} else if (_view == stationModeButton) {
			/* Show the station selection mode dialog */
			showModeDialog();
		} else if (_view == autoClearCheckbox) {
			/* Save auto-clear stations */
			saveAutoClear();
		}
	}
}
