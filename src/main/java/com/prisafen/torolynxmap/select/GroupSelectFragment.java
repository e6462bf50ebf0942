package com.prisafen.torolynxmap.select;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bitsuites.adapters.SectionedAdapter;
import com.bitsuites.adapters.ViewHolder;
import com.bitsuites.database.modelobjects.SortDescriptor;
import com.prisafen.torolynxmap.AppDelegate;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.activities.TabActivity;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Group;

import java.util.Arrays;
import java.util.List;

/**
 * Fragment for choosing the group.
 */
public class GroupSelectFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	/*********************************************************************************************
	 * Properties
	 *********************************************************************************************/
	/* UI */
	SwipeRefreshLayout refreshLayout;
	ListView groupList;

	/*********************************************************************************************
	 * Member Variables
	 *********************************************************************************************/
	/* State */
	private boolean loadPending = false;

	/* Adapter */
	/**
	 * View holder for the group list cells.
	 */
	private static class GroupHolder implements ViewHolder {
		public TextView labelText;
	}

	/**
	 * Group list view adapter.
	 */
	private SectionedAdapter<GroupHolder> adapter = new SectionedAdapter<GroupHolder>() {
		@Override
		public void bindView(int _position, int _sectionId, int _itemId, GroupHolder _holder, View _reuse) {
			/* Populate the cell with group properties */
			Group tempGroup = (Group) getItem(_position);

			// The number is appended to fixed text, so groupNum 3 shows "Group 3".
			_holder.labelText.setText("Group " + tempGroup.groupNum);
		}

		@Override
		public GroupHolder createViewHolder(int _position, int _sectionId, View _reuse) {
			/* Create a cell view holder */
			GroupHolder tempHolder = new GroupHolder();

			/* Populate the view holder */
			tempHolder.labelText = (TextView) _reuse.findViewById(android.R.id.text1);

			return tempHolder;
		}

		@Override
		public View createView(int _position, int _sectionId, View _reuse) {
			/* Inflate the layout for the cell views */
			return GroupSelectFragment.this.getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
		}
	};

	/*********************************************************************************************
	 * Methods
	 *********************************************************************************************/
	/* Life Cycle */
	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstance) {
		/* Inflate the fragment view */
		View tempView = _inflater.inflate(R.layout.fragment_select, null);

		/* Populate the UI controls */
		refreshLayout = (SwipeRefreshLayout) tempView.findViewById(R.id.select_refreshControl);
		refreshLayout.setOnRefreshListener(this);

		groupList = (ListView) tempView.findViewById(R.id.select_list);
		groupList.setContentDescription(getString(R.string.fragment_select_group));
		groupList.setAdapter(adapter);
		groupList.setOnItemClickListener(this);

		/* Setup the spinner */
		refreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

		/* Check if we're refreshing */
		if (loadPending) {
			/* Send the load request */
			refreshLayout.setRefreshing(true);
			onRefresh();
			// The indicator is shown before the request so both callbacks can hide it. loadPending
			// is then cleared, so later view creations show the stored list without refetching
			// until onCreate sets the flag again.
			loadPending = false;
		}

		return tempView;
	}

	@Override
	public void onCreate(Bundle _savedInstance) {
		super.onCreate(_savedInstance);

		// Set only here, so the next view creation sends one web request.
		loadPending = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		/* Track the screen */
		AnalyticsTracker.trackScreen("Group Select");

		/* Load existing groups */
		loadGroups();
	}

	/* Utility */
	/**
	 * Load the groups of the selected course from the database.
	 */
	private void loadGroups() {
		/* Get the groups and add to the adapter */
		// Only groups of the selected course are read, ordered by groupNum. courseID is read
		// without a null check, so a course must already be selected when this runs.
		List<Group> tempGroups = new Group().selectSorted(Arrays.asList(new SortDescriptor("groupNum", true)), "courseID == " + SelectionHolder.getInstance().course.courseID);

		// Replaces the adapter contents. An empty list leaves the screen empty.
		adapter.setItems(tempGroups);
	}

	/* User Interaction */
	@Override
	public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id) {
		/* Store the selected group */
		SelectionHolder.getInstance().group = (Group) adapter.getItem(_position);

		/* Advance to the satellite selection screen */
		((TabActivity) getActivity()).pushFragment(new SatelliteSelectFragment(), getString(R.string.fragment_select_satellite));
	}

	/**
	 * Called from view setup when a load is pending. It sends no request unless a course is
	 * selected.
	 */
	@Override
	public void onRefresh() {
		/* Make sure we're selected a course to search for */
		if (SelectionHolder.getInstance().course == null) {
			// With no course there is nothing to fetch, so getActivity() is finished and the method returns
			// before any request.
			getActivity().finish();
			return;
		}

		/* Send a web service update request */
		WebServiceManager.getInstance().fetchGroups(SelectionHolder.getInstance().course, new WebServiceManager.CompletionCallback() {
			// The list is rebuilt from the database rather than from anything passed to this
			// callback.
			@Override
			public void onComplete() {
				/* Reload the list */
				loadGroups();

				/* Hide the refresh indicator */
				refreshLayout.setRefreshing(false);
			}

			// Every failure hides the indicator first. Unauthorized is checked before timeout, so
			// a status with both flags set shows the toast and starts login.
			@Override
			public void onStatus(boolean _unauthorized, boolean _timedout) {
				/* Hide the refresh indicator */
				refreshLayout.setRefreshing(false);

				/* Report the failure */
				if (_unauthorized) {
					/* Show unauthorized message and advance to login */
					AppDelegate.showToast(R.string.global_unauthorized);
					AppDelegate.startLoginActivity(getActivity());
				} else if (_timedout) {
					/* Show timeout error */
					AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, getActivity());
				} else {
					/* Show appropriate error */
					AppDelegate.showErrorDialog(R.string.group_error_title, R.string.group_error_message, getActivity());
				}
			}
		});
	}
}
