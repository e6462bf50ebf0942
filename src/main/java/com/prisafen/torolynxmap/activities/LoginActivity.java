package com.prisafen.torolynxmap.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prisafen.torolynxmap.AppDelegate;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.AppPreferences;

/**
 * Login screen. If a stored token restores and the ping succeeds, this goes straight to
 * HomeActivity and never shows the entry fields.
 */
public class LoginActivity extends Activity implements TextView.OnEditorActionListener{
	EditText usernameInput;
	EditText passwordInput;
	LinearLayout entryInfoLayout;
	ProgressBar loadingIndicator;
	MenuItem infoMenuItem;
	/**
	 * Holds the wanted info-menu visibility until the menu item exists. onCreateOptionsMenu reads
	 * it.
	 */
	Boolean showInfoMenu = true;
	
	/*
	 * Called when the activity is first created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		//Get views
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		setTitle(R.string.activity_login);
		usernameInput = (EditText)findViewById(R.id.login_username);
		passwordInput = (EditText)findViewById(R.id.login_password);
		entryInfoLayout = (LinearLayout)findViewById(R.id.login_entry_info);
		loadingIndicator = (ProgressBar)findViewById(R.id.login_loading_indicator);
		
		// Set password field "done" button to call login action
		passwordInput.setOnEditorActionListener(this);
		
		//Set the username from app preferences
		String username = AppPreferences.getUserName();
		if (username != null) {
			usernameInput.setText(username);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AnalyticsTracker.trackScreen("Login");
		// Reestablish login if credentials already exist
		refreshLoginState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_info, menu);
		
		// Configure info menu item
		infoMenuItem = menu.findItem(R.id.menu_info);
		infoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		infoMenuItem.setVisible(showInfoMenu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * This runs on every resume, so coming back to this screen checks the stored token again. The
	 * restore branch hides the entry fields and shows the loading indicator while the ping runs.
	 */
	private void refreshLoginState() {
		// Set UI visibility based on if login credentials already exist
		if (WebServiceManager.getInstance().restoreToken()) {
			// Show loading indicator since we are trying to restore user credentials
			entryInfoLayout.setVisibility(View.INVISIBLE);
			loadingIndicator.setVisibility(View.VISIBLE);
			setInfoMenuVisible(false);
			
			// Check that credentials are still valid
			verifySession();
		} else {
			// Show the entry fields and hide the loading indicator
			entryInfoLayout.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.GONE);
			setInfoMenuVisible(true);
		}
	}
	
	/**
	 * onResume can run before onCreateOptionsMenu, so infoMenuItem may still be null. The value is
	 * then parked in showInfoMenu. Once the item exists, showInfoMenu is no longer updated.
	 */
	private void setInfoMenuVisible(Boolean visible) {
		if (infoMenuItem != null) {
			infoMenuItem.setVisible(visible);
		} else {
			showInfoMenu = visible;
		}
	}
	
	private void verifySession() {
		// Send a ping to make sure we are logged in
		WebServiceManager.getInstance().ping(new WebServiceManager.CompletionCallback() {
			
			// Any failure, whatever the flags say, falls back to manual entry.
			@Override
			public void onStatus(boolean requestFailed, boolean timedOut) {
				// Show the entry fields and hide the loading indicator
				entryInfoLayout.setVisibility(View.VISIBLE);
				loadingIndicator.setVisibility(View.GONE);
				setInfoMenuVisible(true);
			}
			
			@Override
			public void onComplete() {
				// Transition to the home activity
				LoginActivity.this.startActivity(new Intent(LoginActivity.this, HomeActivity.class));
			}
		});
	}
	
	private boolean isEmpty(EditText etText) {
		// Whitespace-only input counts as empty, but the values sent at login are not trimmed.
		return etText.getText().toString().trim().length() <= 0;
	}
	
	public void loginAction(View view) {
		// Input checking
		if (isEmpty(usernameInput)) {
			AppDelegate.showErrorDialog(R.string.login_missing_info, R.string.login_no_username, this);
		} else if (isEmpty(passwordInput)) {
			AppDelegate.showErrorDialog(R.string.login_missing_info, R.string.login_no_password, this);
		} else {
			// Send login request to the device
			final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.login_logging_in));
			final String username = usernameInput.getText().toString();
			WebServiceManager.getInstance().login(username, passwordInput.getText().toString(), new WebServiceManager.CompletionCallback() {
				@Override
				public void onStatus(boolean unauthorized, boolean timeout) {
					progressDialog.dismiss();
					
					// Unauthorized is checked first, so it wins when both flags are set.
					if (unauthorized){
						AppDelegate.showErrorDialog(R.string.login_unauthorized_title, R.string.login_unauthorized_message, LoginActivity.this);
					} else if (timeout){
						AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, LoginActivity.this);
					} else{
						AppDelegate.showErrorDialog(R.string.login_error_title, R.string.login_error_message, LoginActivity.this);
					}
				}
				
				@Override
				public void onComplete() {
					progressDialog.dismiss();
					
					// Clear the database if this is a different user
					if (!username.equalsIgnoreCase(AppPreferences.getUserName())) {
						// Make sure to remember the map if it exists
						boolean hasMap = AppPreferences.hasMap();
						// A different user includes a first login: equalsIgnoreCase(null) is
						// false. The map flag is read before clearDatabase and written back after
						// it, so the map flag survives the clear.
						WebServiceManager.getInstance().clearDatabase();
						AppPreferences.setHasMap(hasMap);
					}
					
					// Save userName in preferences
					AppPreferences.setUserName(username);
					
					// Launch the home activity
					startActivity(new Intent(LoginActivity.this, HomeActivity.class));
					// Cleared after HomeActivity starts, so coming back here never shows the old
					// password. The username stays filled in.
					passwordInput.setText("");
				}
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.menu_info:
			// Show the about activity
			startActivity(new Intent(this, AboutActivity.class));
			break;
			
		default:
			result =  super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// Go to home android home screen
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		// Back opens the launcher instead of finishing, so this screen stays in the task.
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			this.loginAction(null);
		}
		// Returning false leaves the event unconsumed, so the default Done handling still runs
		// after the login starts.
		return false;
	}
}
