/*
 * Shows the version text and opens the help, privacy and EULA links in a viewer chosen by the
 * system through ACTION_VIEW. A switch stores the dev URL preference and shows the resulting API
 * endpoint in the version field. Back and the up button share one exit path. If
 * ToroApiClient.updateEndpoint reports true, it logs out and returns to login; otherwise the
 * screen just finishes.
 */
package com.prisafen.torolynxmap.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.api.ToroApiClient;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.AppPreferences;

public class AboutActivity extends Activity {

	TextView versionView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_about);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		
		versionView = (TextView)findViewById(R.id.about_version);
		// The version number is written into the code here, so it must be edited by hand for each
		// release.
		versionView.setText(this.getString(R.string.about_version)+ " 1.2.1 (91)");

		View apiView = findViewById(R.id.about_api_view);
		// The API section is always hidden, so the dev switch inside it cannot be seen.
		apiView.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackScreen("About");
	}
	
	public void askToroAction(View view) {
		Uri uri = Uri.parse(this.getString(R.string.ask_toro_url));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void privacyPolicyAction(View view) {
		Uri uri = Uri.parse(this.getString(R.string.privacy_policy_url));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void eulaAction(View view) {
		Uri uri = Uri.parse(this.getString(R.string.eula_url));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	public void useDevChangedAction(View view) {
		boolean checked = ((Switch)view).isChecked();
		AppPreferences.setUseDevUrl(checked);
		// The version view is reused to show the endpoint chosen by the new preference.
		versionView.setText(ToroApiClient.getApiEndpoint());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// Up is routed through onBackPressed so that it follows the same endpoint check as
	        	// back.
	        	onBackPressed();
	            break;
	        default:
	            ret = super.onOptionsItemSelected(item);
	    }
	    
		return ret;
	}


	@Override
	public void onBackPressed() {
		// When this reports true, the session is dropped and login shown through a cleared top.
		// When it reports false, only this screen closes.
		if (ToroApiClient.updateEndpoint()) {
			// Logout and go to login screen
			WebServiceManager.getInstance().logout();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		else {
			finish();
		}
	}
}
