/*
 * Shows the latest global command for the course held in SelectionHolder and lets the user send
 * stop, hold or remove-hold commands. onCreate reads the course once. onResume and each send
 * result call refreshCommandStatus, which shows the newest saved command for that course.
 * sendCommand builds a GlobalCommand and sends it through WebServiceManager. Both callbacks stamp
 * dateSent and save the command, so even a failed send becomes the command on display.
 */
package com.prisafen.torolynxmap.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bitsuites.database.modelobjects.SortDescriptor;
import com.prisafen.torolynxmap.AppDelegate;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Course;
import com.prisafen.torolynxmap.database.modelobjects.GlobalCommand;

import java.util.Arrays;
import java.util.Date;

public class RainActivity extends Activity {
	/**
	 * Read only once in onCreate; if it is null, the next refresh finishes the activity.
	 */
	Course course;
	TextView commandText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rain);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		
		// Load course from the selection holder
		course = SelectionHolder.getInstance().course;
		if (course != null) setTitle(course.courseName);
		
		commandText = (TextView) findViewById(R.id.rain_command);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AnalyticsTracker.trackScreen("Rain");
		
		refreshCommandStatus();
	}
	
	/**
	 * Runs on every resume and after every send callback, so the text always follows the latest
	 * saved command.
	 */
	private void refreshCommandStatus() {
		if (course == null) {
			// Course not found, exit
			finish();
		} else {
			// Perform the query
			GlobalCommand lastCommand = new GlobalCommand()
					.findFirst(Arrays.asList(new SortDescriptor[] { 
							new SortDescriptor("dateSent", false),
						}),
						"courseID == " + course.courseID);
			
			// The query takes the first command for this course ordered by the dateSent
			// descriptor; a null result means none is saved, and the text is hidden but keeps its
			// space.
			if (lastCommand != null) {
				commandText.setText(lastCommand.getDescription());
				// Processed commands are shown in black and unprocessed ones in red, for example a
				// send that failed but was still saved.
				if (lastCommand.processed) {
					commandText.setTextColor(Color.BLACK);
				} else {
					commandText.setTextColor(getResources().getColor(R.color.toro_red));
				}
				commandText.setVisibility(View.VISIBLE);
			} else {
				commandText.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void sendCommand(int command) {
		// Create a progress dialog
		final ProgressDialog progressDialog = ProgressDialog.show(RainActivity.this, null, getString(R.string.global_sending));
				
		// Create a new GlobalCommand
		final GlobalCommand globalCommand = new GlobalCommand(course.courseID, course.systemUniqueID, command, 0);
		
		WebServiceManager.getInstance().sendGlobalCommand(globalCommand, new WebServiceManager.BooleanCallback() {
			
			@Override
			public void onResult(boolean success) {
				// Dismiss the progress dialog
				progressDialog.dismiss();
				
				// A false result still saves the command, unprocessed, after the error dialog.
				if (success) {
					// Update processed flag
					globalCommand.processed = true;
				} else {
					// Show error for a command that was not synced up
					AppDelegate.showErrorDialog(R.string.global_not_processed_title, R.string.global_not_processed_message, RainActivity.this);
				}
				// Set the dateSent to the current date
				globalCommand.dateSent = new Date();
				
				// Persist the command
				globalCommand.save();
				
				// Refresh the UI
				refreshCommandStatus();
			}

			// Every branch, including unauthorized, saves the command with the current date but
			// leaves it unprocessed, so it is shown in red.
			@Override
			public void onStatus(boolean unauthorized, boolean timeout) {
				// Dismiss the progress dialog
				progressDialog.dismiss();
				if (unauthorized) {
					AppDelegate.showToast(R.string.global_unauthorized);
					// An unauthorized reply sends the user back to the login screen after the
					// toast.
					AppDelegate.startLoginActivity(RainActivity.this);
				}
				else if (timeout){
					// Failure to contact the device
					AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, RainActivity.this);
				} else {
					// Server error
					AppDelegate.showErrorDialog(R.string.global_submission_error_title, R.string.global_submission_error_message, RainActivity.this);
				}
				
				// Set the dateSent to the current date
				globalCommand.dateSent = new Date();
				
				// Persist the command
				globalCommand.save();
				
				// Refresh the UI
				refreshCommandStatus();
			}
		});
	}
	
	/**
	 * The buttons map to command codes 0 for stop, 1 for hold and 2 for remove hold.
	 */
	public void stopAction(View view) {
		sendCommand(0);
	}
	
	public void holdAction(View view) {
		sendCommand(1);
	}
	
	public void removeHoldAction(View view) {
		sendCommand(2);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = true;
		
		switch (item.getItemId()) {
		// Up in the action bar finishes this activity and returns to whatever screen opened it.
		case android.R.id.home:
			// Cancel this activity
			this.finish();
			break;
			
		default:
			result =  super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
}
