/*
 * Keeps app-wide state and helpers for feedback and navigation. onCreate fills the static context
 * and registers an ActivityTracker, which records each activity's lifecycle callbacks. When the
 * same activity is stopped, started and resumed in that order, the tracker calls
 * restoreSessionIfExpired with the time it was stopped. That method may ping the server and send
 * the user to the login screen. The static helpers for dialogs, toasts and login navigation read
 * the tracker and the context, so they depend on onCreate having run first.
 */
package com.prisafen.torolynxmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.prisafen.torolynxmap.activities.LoginActivity;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.database.LynxMapDatabaseHelper;

import io.fabric.sdk.android.Fabric;

import java.util.Date;

public class AppDelegate extends Application {
	/**
	 * Set once in onCreate and null before then; showToast passes it straight to Toast.makeText.
	 */
	private static Context appContext;
	/**
	 * Shared by the static helpers. showErrorDialog checks it for null, but startLoginActivity
	 * reads its currentActivity without a null check.
	 */
	private static ActivityTracker lifecycleTracker;
	
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		Fabric.with(this, new Crashlytics());
		// The helper instance is not kept, so only the work its constructor does has any effect.
		new LynxMapDatabaseHelper(this);
		lifecycleTracker = new ActivityTracker();
		registerActivityLifecycleCallbacks(lifecycleTracker);
	}
	
	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Checks the server session after the app returns to the foreground. It does nothing without
	 * an activity or when restoreToken reports false. With a null hide date it always pings;
	 * otherwise it pings only after 15 or more whole minutes away.
	 */
	public void restoreSessionIfExpired(Date activityHiddenDate, final Activity activity) {
		if (null==activity) return;
		
		// Nothing to restore without stored credentials
		final WebServiceManager serviceManager = WebServiceManager.getInstance();
		if (!serviceManager.restoreToken()) {
			return;
		}
		
		// Auto refresh if we are sat on background too long
		long totalElapsedSeconds = (null == activityHiddenDate) ? 0 : ( (new Date()).getTime() - activityHiddenDate.getTime() ) / 1000;
		long elapsedMinutes = totalElapsedSeconds / 60;
		if ( (null == activityHiddenDate) || (elapsedMinutes >= 15) ) {
			// Check that the session is still valid
			final ProgressDialog progressDialog = ProgressDialog.show(activity, null, this.getString(R.string.login_attempt_restore));
			serviceManager.ping( new WebServiceManager.CompletionCallback() {
				@Override
				public void onComplete() {
					progressDialog.dismiss();
				}

				@Override
				public void onStatus(boolean loginFailed, boolean timeout) {
					progressDialog.dismiss();
					AppDelegate.startLoginActivity(activity);
					AppDelegate.showToast(R.string.login_session_expired);
				}
			});
		}
	}

	public static void showErrorDialog(final int titleMessageId, final int messageId, Context context) {
		// Nothing is shown without a context, before the tracker exists, while the tracker reports
		// background, meaning stopped or paused, or on a finishing activity.
		if (null == context || null == lifecycleTracker || lifecycleTracker.isInBackground()
			|| context instanceof Activity && ((Activity)context).isFinishing()) {
			// Don't show it if activity isn't in the foreground
			return;
		}
		
		new AlertDialog.Builder(context)
			.setTitle(titleMessageId)
			.setMessage(messageId)
			.setPositiveButton(android.R.string.ok, null)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
	}

	public static void showToast(int textId) {
		// Uses the application context, so it works without an activity but needs onCreate to have
		// run.
		Toast toast = Toast.makeText(appContext, textId, Toast.LENGTH_LONG);
		// A toast has no view on newer targets, and the message view may not be found, so
		// centering is applied only when both exist.
		TextView textView = null == toast.getView() ? null : (TextView) toast.getView().findViewById(android.R.id.message);
		if( null != textView) textView.setGravity(Gravity.CENTER);
		toast.show();
	}
	
	public static void startLoginActivity(Context srcActivity) {
		if (null == srcActivity) {
			// With no context given, the last resumed activity is used instead.
			srcActivity = lifecycleTracker.currentActivity;
		}
		// A finishing source is swapped for the last resumed activity. If that one is finishing
		// too, no login screen is started.
		if ( srcActivity instanceof Activity && ((Activity) srcActivity).isFinishing()) {
			srcActivity = lifecycleTracker.currentActivity;
			if (srcActivity instanceof Activity && ((Activity) srcActivity).isFinishing()) {
				return; // Can't start anything
			}
		}
		
		Intent intent = new Intent(srcActivity, LoginActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity in the task and removes the
		// activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		srcActivity.startActivity(intent);
	}

	/*
	 * Tracker for activity lifecycle states
	 */
	private static final class ActivityTracker implements ActivityLifecycleCallbacks {
	    /**
	     * 0 means no pending sequence, 1 means stoppedActivity was just stopped, and 2 means that
	     * same activity has since been started. Only state 2 on resume triggers a session check.
	     */
	    private int lifecycleState = 0;
	    private Activity stoppedActivity;
	    private Date stoppedTime;
	    /**
	     * Updated on every resume and never cleared, so it can point at an activity that has since
	     * been destroyed.
	     */
	    public  Activity currentActivity;
	    /**
	     * Set on pause and cleared only by create or resume. A start alone leaves it true.
	     */
	    public boolean paused = false;
	    
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        	lifecycleState = 0;
        	stoppedActivity = null;
        	paused = false;
        }
 
        @Override
        public void onActivityStarted(Activity activity) {
        	// A start of any other activity, or a start without a prior stop, resets the sequence.
        	if ( 1 == lifecycleState && stoppedActivity == activity) {
        		lifecycleState = 2; // Onstarted called after onStop
        	}
        	else {
        		lifecycleState = 0;
        		stoppedActivity = null;
        	}
        }
 
        @Override
        public void onActivityResumed(Activity activity) {
        	currentActivity = activity;
        	// Needs both state 2 and the same activity, so a stop, start and resume of one
        	// activity leads to restoreSessionIfExpired with its stop time.
        	if ( 2 == lifecycleState && stoppedActivity == activity) {
        		((AppDelegate)stoppedActivity.getApplication()).restoreSessionIfExpired(stoppedTime, stoppedActivity);
        	}
        	// Resetting here means each stop leads to at most one session check.
        	lifecycleState = 0;
        	stoppedActivity = null;
        	paused = false;
        }
 
        @Override
        public void onActivityDestroyed(Activity activity) {
        	lifecycleState = 0;
        	stoppedActivity = null;
        }
 
        @Override
        public void onActivityPaused(Activity activity) {
        	lifecycleState = 0;
        	stoppedActivity = null;
        	paused = true;
        }
 
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        	// Like destroy and pause, this callback breaks a pending stop, start and resume
        	// sequence.
        	lifecycleState = 0;
        	stoppedActivity = null;
        }
 
        @Override
        public void onActivityStopped(Activity activity) {
        	lifecycleState = 1; // 1 = on stopped state
        	stoppedActivity = activity;
        	stoppedTime = new Date();
        }
        
        public boolean isInBackground() {
        	// True after a stop until the next callback, or from pause until the next create or
        	// resume.
        	return 1 == lifecycleState || paused;
        }
	}
}
