/*
 * Lets the user send a manual command to the stations marked selected in the current course, and
 * shows how many are selected. Each button in onClick maps to a command code plus a value from one
 * of the number pickers. sendManualCommand then reads the selected stations again, posts them
 * through the web service manager and saves the command with its outcome. The selectedCount field
 * is reloaded from the database on resume, when the fragment is shown again and after a clear, and
 * it gates both sending and clearing. The review button pushes ReviewFragment onto the hosting
 * TabActivity.
 */
package com.prisafen.torolynxmap.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.prisafen.torolynxmap.AppDelegate;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.activities.TabActivity;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.AppPreferences;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.ManualCommand;
import com.prisafen.torolynxmap.database.modelobjects.Station;

import java.util.Date;
import java.util.List;

public class ManualOpsFragment extends Fragment implements View.OnClickListener {

    Button reviewButton;
    Button clearAllButton;
    Button    startButton;
    Button    stopButton;
    Button    holdButton;
    Button    removeButton;
    Button    percentButton;

    TextView numStationsText;

    NumberPicker minutesPicker;
    NumberPicker daysPicker;
    NumberPicker percentPicker;

    /**
     * Number of selected stations for the current course as of the last refreshSelectedCount call.
     * sendManualCommand and clearSelectedStations test this cached value instead of querying, so
     * it reflects the database only as of the last resume, unhide or clear.
     */
    private int selectedCount = 0;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Overridden Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_manual_ops, null);

        // Wire up Button Click Handlers
        reviewButton = (Button)view.findViewById(R.id.manual_review);
        clearAllButton = (Button)view.findViewById(R.id.manual_clear_all);
        startButton = (Button)view.findViewById(R.id.manual_start);
        stopButton = (Button)view.findViewById(R.id.manual_stop);
        holdButton = (Button)view.findViewById(R.id.manual_hold);
        removeButton = (Button)view.findViewById(R.id.manual_remove);
        percentButton = (Button)view.findViewById(R.id.manual_percent);
        // All seven buttons share this fragment as their listener, and onClick tells them apart by
        // comparing the clicked view against these fields.
        reviewButton.setOnClickListener(this);
        clearAllButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        holdButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        percentButton.setOnClickListener(this);

        //--------------------------------------------------------------------------------
        // Link Text and Number Pickers
        //--------------------------------------------------------------------------------

        numStationsText = (TextView)view.findViewById(R.id.manual_num_stations);

        // Minutes run from 1 to 99. onClick multiplies the chosen value by 60 before sending, so
        // the start value ranges from 60 to 5940.
        minutesPicker = (NumberPicker)view.findViewById(R.id.manual_minutes_picker);
        minutesPicker.setMinValue(1);
        minutesPicker.setMaxValue(99);
        // Days run from 1 to 30 and are sent unchanged with the hold command.
        daysPicker = (NumberPicker)view.findViewById(R.id.manual_days_picker);
        daysPicker.setMinValue(1);
        daysPicker.setMaxValue(30);
        // Percent runs from 0 to 200 and defaults to 100. setValue comes after setMaxValue so that
        // 100 lies inside the range and is not clamped.
        percentPicker = (NumberPicker)view.findViewById(R.id.manual_percent_picker);
        percentPicker.setMinValue(0);
        percentPicker.setMaxValue(200);
        percentPicker.setValue(100);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen("Manual Ops");
        // The selection may have changed while this screen was not in front, so the label is
        // recomputed on every resume.
        refreshSelectedCount();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Showing a hidden fragment does not call onResume, so the count is reloaded here as
            // well.
            refreshSelectedCount();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private API Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void refreshSelectedCount() {
        // Counts the stations whose selected flag is set within the course held by
        // SelectionHolder, and formats that count into the label through the string resource.
        List<Station> stations = new Station().findWhere("selected == 1 AND courseID == " + SelectionHolder.getInstance().course.courseID);
        selectedCount = stations.size();
        numStationsText.setText(getString(R.string.manual_stations_selected, selectedCount));
    }

    private void sendManualCommand(int command, int value) {
        // With nothing selected, an error dialog is shown and no command is built, sent or saved.
        if (selectedCount == 0) {
            AppDelegate.showErrorDialog(R.string.manual_no_stations_title, R.string.manual_no_stations_message, getActivity());
        } else {
            // Load up all the stations
            List<Station> stations = new Station().findWhere("selected == 1 AND courseID == " + SelectionHolder.getInstance().course.courseID);
            // This dialog blocks the screen until one of the two callbacks below dismisses it;
            // both callbacks do so first.
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.global_sending));
            // The command bundles the course ID, the station list, the command code chosen in
            // onClick and its value.
            final ManualCommand manCmd = new ManualCommand(SelectionHolder.getInstance().course.courseID, stations, command, value);
            WebServiceManager.getInstance().sendManualCommand(manCmd, new WebServiceManager.BooleanCallback() {
                @Override
                public void onResult(boolean responseValue) {
                    progressDialog.dismiss();
                    // Only a true response marks the command processed; a false response leaves
                    // that flag untouched and shows an error instead.
                    if (responseValue) {
                        manCmd.processed = true;
                        AppDelegate.showToast(R.string.global_processed_message);
                    } else {
                        AppDelegate.showErrorDialog(R.string.global_not_processed_title, R.string.global_not_processed_message, getActivity());
                    }
                    // The send time is stamped and the command saved after either answer, so every
                    // attempt that got a response is stored, processed or not.
                    manCmd.dateSent = new Date();
                    manCmd.save();
                    // The auto-clear preference is honoured on both true and false answers, but
                    // onStatus never clears.
                    if (AppPreferences.isAutoClearStations()) {
                        clearSelectedStations();
                    }
                }

                @Override
                public void onStatus(boolean errorUnauthorized, boolean errorTimeout) {
                    progressDialog.dismiss();
                    // Unauthorized is checked before timeout, so when both flags are set the user
                    // is sent to the login screen rather than shown the timeout dialog.
                    if (errorUnauthorized) {
                        AppDelegate.showToast(R.string.global_unauthorized);
                        AppDelegate.startLoginActivity(getActivity());
                    } else if (errorTimeout) {
                        AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, getActivity());
                    } else {
                        AppDelegate.showErrorDialog(R.string.global_submission_error_title, R.string.global_submission_error_message, getActivity());
                    }
                    // Failed attempts are stored with their send time too, with processed left
                    // unset by this path.
                    manCmd.dateSent = new Date();
                    manCmd.save();
                }
            });
        }
    }
    
    /**
     * Asks for confirmation before clearing; only the positive button acts.
     */
    private void showClearConfirmation() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.review_clear_title)
                .setMessage(R.string.review_clear_message)
                .setPositiveButton(R.string.global_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clearSelectedStations();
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

    private void clearSelectedStations() {
        // The query is skipped when the cached count is zero, but the count is refreshed either
        // way so the label matches the database.
        if (selectedCount > 0) {
            List<Station> selectedStations = new Station().findWhere("selected == 1 AND courseID == " + SelectionHolder.getInstance().course.courseID);
            for (Station station : selectedStations) {
                station.selected = false;
                // Each changed flag is written back per station before the count is reloaded.
                station.update();
            }
        }
        refreshSelectedCount();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // View.OnClickListener Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        if (view == reviewButton) {
            // The cast requires the host to be a TabActivity; pushFragment receives the new review
            // screen and its title.
            TabActivity tabActivity = (TabActivity) getActivity();
            tabActivity.pushFragment(new ReviewFragment(), getString(R.string.fragment_review));
        } else if (view == clearAllButton) {
            showClearConfirmation();
        } else if (view == startButton) {
            int minutes = minutesPicker.getValue();
            // Example: 15 minutes on the picker becomes 900 seconds, sent with command code 0.
            minutes = minutes * 60; // Convert to seconds
            sendManualCommand(0, minutes);
        } else if (view == stopButton) {
            // Stop and remove read no picker and always send 1 as their value.
            sendManualCommand(1, 1);
        } else if (view == holdButton) {
            // Hold sends the days picker value as is, for example 7.
            sendManualCommand(2, daysPicker.getValue());
        } else if (view == removeButton) {
            sendManualCommand(3, 1);
        } else if (view == percentButton) {
            // Percent sends the picker value as is, for example 100 by default.
            sendManualCommand(4, percentPicker.getValue());
        }
    }
}
