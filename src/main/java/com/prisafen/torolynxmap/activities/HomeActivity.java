/*
 * Lists the courses stored in the local database, one row per course. Each row has rain, manual
 * and optional map buttons. Pressing a button puts the course in SelectionHolder and opens
 * RainActivity, or TabActivity with the "SelectMap" extra. onCreate starts a server fetch through
 * onRefresh, and onResume reloads from the local store, so the stored list shows at once while the
 * fetch runs. Up asks to log out, and back sends the task to the home screen.
 */
package com.prisafen.torolynxmap.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bitsuites.adapters.SectionedAdapter;
import com.bitsuites.adapters.ViewHolder;
import com.bitsuites.database.modelobjects.SortDescriptor;
import com.prisafen.torolynxmap.AppDelegate;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.AppPreferences;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Course;

import java.util.Arrays;

public class HomeActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {
	SwipeRefreshLayout refreshLayout;
	ListView courseList;
	
	/**
	 * Adapter with a header for every row. Its bind step wires the buttons to the course at that
	 * position.
	 */
	private SectionedAdapter<CourseViewHolder> courseAdapter = new SectionedAdapter<CourseViewHolder>() {
		@Override
		public View createCellView(int section, int row, View cachedView) {
			// Inflates a new row on each call and does not reuse cachedView.
			return HomeActivity.this.getLayoutInflater().inflate(R.layout.cell_course, null);
		}

		@Override
		public CourseViewHolder createViewHolder(int section, int row,
				View view) {
			CourseViewHolder holder = new CourseViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.course_cell_title);
			
			holder.rainButton = (Button) view.findViewById(R.id.course_cell_rain);
			holder.manualButton = (Button) view.findViewById(R.id.course_cell_manual);
			holder.mapButton = (Button) view.findViewById(R.id.course_cell_map);
			return holder;
		}

		@Override
		public void bindViewHolder(int position, int section,
				int row, CourseViewHolder holder,
				View cellView) {
			final Course course = (Course) getItem(position);
			holder.titleView.setText(course.courseName);

			
		    // Listeners are set on every bind, so a recycled row always acts on the course it now
		    // shows.
		    holder.rainButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(final View v) {
		        	HomeActivity.this.selectCourseForRain(course);
		        }
		    });
			holder.manualButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					HomeActivity.this.selectCourseForManual(course);
				}
			});

			// The map button appears only when the account has a map. Both branches set visibility
			// so no row keeps a stale state.
			if (AppPreferences.hasMap()) {
				holder.mapButton.setVisibility(View.VISIBLE);
				holder.mapButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						HomeActivity.this.selectCourseForMap(course);
					}
				});
			}
			else {
				holder.mapButton.setVisibility(View.GONE);
			}
		}

		@Override
		public View createHeaderView(int section, int row,
				View cachedView) {
			return HomeActivity.this.getLayoutInflater().inflate(R.layout.header_course,
					null);
		}
		
		@Override
		public boolean hasHeader(int section, int row) {
			return true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_home);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.home_refreshControl);
		refreshLayout.setOnRefreshListener(this);
		courseList = (ListView) findViewById(R.id.home_course_list);

		courseList.setAdapter(courseAdapter);
		
		// Converts 24 dp to pixels for the spinner's end offset. On a density of 2.0 this gives 48
		// px.
		int topOffset = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
		refreshLayout.setProgressViewOffset(false, 0, topOffset);
		// The spinner is shown before the first fetch, and the fetch callbacks turn it off.
		refreshLayout.setRefreshing(true);
		
		// Calls the swipe handler directly, so a fetch starts every time the activity is created.
		onRefresh();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackScreen("Home");
		
		// The title and the list are refreshed on each resume, so changes made in other screens
		// appear on return.
		setTitle(AppPreferences.getUserName());
		loadCourses();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_info, menu);
		menu.findItem(R.id.menu_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}
	
	private void showLogoutDialog() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.home_logout_title)
			.setPositiveButton(R.string.home_logout_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					WebServiceManager.getInstance().logout();
					// The login screen is started only after logout has been called.
					AppDelegate.startLoginActivity(HomeActivity.this);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
	}
	
	private static class CourseViewHolder implements ViewHolder {
		public TextView titleView;
		public Button manualButton;
		public Button rainButton;
		public Button mapButton;
	}	
	
	private void loadCourses() {
		// Reads every Course from the local store sorted on courseName and replaces the adapter's
		// items.
		this.courseAdapter.setItems(new Course().findAll(Arrays.asList(new SortDescriptor("courseName", true))));
	}
	
	public void selectCourseForRain(Course course) {
		// The chosen course is passed through the shared SelectionHolder, not through the intent,
		// so the next screen reads it from there.
		SelectionHolder.getInstance().course = course;
		Intent intent = new Intent(this, RainActivity.class);
		startActivity(intent);
	}
	
	public void selectCourseForManual(Course course) {
		SelectionHolder.getInstance().course = course;
		Intent intent = new Intent(this, TabActivity.class);
		// false opens TabActivity without the map; selectCourseForMap passes true.
		intent.putExtra("SelectMap", false);
		startActivity(intent);
	}
	
	public void selectCourseForMap(Course course) {
		SelectionHolder.getInstance().course = course;
		Intent intent = new Intent(this, TabActivity.class);
		intent.putExtra("SelectMap", true);
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		// On success the list is reloaded from the local store, which the fetch is expected to
		// have updated. Both callbacks stop the spinner.
		WebServiceManager.getInstance().fetchCourses(new WebServiceManager.CompletionCallback() {
			@Override
			public void onComplete() {
				loadCourses();
				refreshLayout.setRefreshing(false);
			}
			
			@Override
			public void onStatus(boolean loginFailed, boolean timeout) {
				refreshLayout.setRefreshing(false);
				// A failed login comes first, then a timeout, and any other failure gets the
				// generic course error dialog.
				if( loginFailed ) {
					AppDelegate.showToast(R.string.global_unauthorized);
					AppDelegate.startLoginActivity(HomeActivity.this);
				} else if( timeout ) {
					AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, HomeActivity.this);
				} else {
					AppDelegate.showErrorDialog(R.string.courses_error_title, R.string.courses_error_message, HomeActivity.this);
				}
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// The up button is used for logout, behind a confirmation dialog.
	        	showLogoutDialog();
	            break;
	        case R.id.menu_info:
	        	Intent intent = new Intent(this, AboutActivity.class);
	        	startActivity(intent);
	        	break;
	        	
	        default:
	            ret = super.onOptionsItemSelected(item);
	    }
	    
		return ret;
	}
	
	@Override
	public void onBackPressed() {
		// Starts the home screen instead of finishing, so back leaves this activity in its task.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
