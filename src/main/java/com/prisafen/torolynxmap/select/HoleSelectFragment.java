/*
 * Lists the holes of the course held in SelectionHolder, sorted by hole number, and stores the
 * tapped hole there before pushing the area screen. The list is filled from a local Hole query
 * each time the fragment resumes, and again after a pull-to-refresh fetch from WebServiceManager
 * completes. Only the first view built after onCreate starts that fetch by itself, through
 * refreshPending. Views rebuilt later show local rows until the user pulls. A failed fetch stops
 * the spinner, then leads to login, a timeout dialog or the hole error dialog.
 */
package com.prisafen.torolynxmap.select;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bitsuites.adapters.HolderAdapter;
import com.bitsuites.adapters.ViewHolder;
import com.bitsuites.database.modelobjects.SortDescriptor;
import com.prisafen.torolynxmap.AppDelegate;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.activities.TabActivity;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Hole;

import java.util.Arrays;
import java.util.List;

public class HoleSelectFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    SwipeRefreshLayout refreshLayout;
    ListView list;

    // Set in onCreate so that the first created view starts a refresh
    private boolean refreshPending = false;
    /**
     * Rows use the platform single-line layout: createView inflates it, createViewHolder keeps its
     * text1 view, and bindView writes the label, so a row holding hole 7 reads "Hole 7".
     */
    private HolderAdapter<HoleHolder> adapter = new HolderAdapter<HoleHolder>() {
        @Override
        public View createView(int position, int viewType, View reuseView) {
            return getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
        }

        @Override
        public HoleHolder createViewHolder(int position, int viewType, View reuseView) {
            HoleHolder item = new HoleHolder();

            item.text = (TextView)reuseView.findViewById(android.R.id.text1);

            return item;
        }

        @Override
        public void bindView(int position, int viewType, int resourceID, HoleHolder holder, View reuseView) {
            // Items are set only by loadHoles, so each item here is a Hole and the cast holds.
            Hole item = (Hole)getItem(position);
            holder.text.setText("Hole " + item.holeNum);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_select, null);

        refreshLayout = (SwipeRefreshLayout)result.findViewById(R.id.select_refreshControl);
        refreshLayout.setOnRefreshListener(this);

        list = (ListView)result.findViewById(R.id.select_list);
        list.setContentDescription(getString(R.string.fragment_select_hole));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // Converts 24 dp to pixels for this screen: 48 at density 2.0, 36 at 1.5, with the cast
        // dropping any fraction. The spinner ends at that offset when it appears.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        refreshLayout.setProgressViewOffset(false, 0, padding);

        if(refreshPending)
        {
            // setRefreshing only draws the spinner and does not notify the listener, so onRefresh
            // is called directly to begin the fetch. Clearing the flag afterwards keeps a view
            // rebuilt on the same instance from fetching again.
            refreshLayout.setRefreshing(true);
            onRefresh();
            refreshPending = false;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshPending = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen("Hole Select");

        // Runs on every resume, so coming back from the area screen re-queries the database and
        // shows rows stored by earlier fetches.
        loadHoles();
    }

    private void loadHoles() {
        // Sorts ascending by holeNum and filters to the selected course. With courseID 12 the
        // filter reads "courseID == 12". The course must already be set, since its courseID is
        // read directly.
        List<SortDescriptor> orders = Arrays.asList(
                new SortDescriptor("holeNum", true)
        );

        this.adapter.setItems(new Hole().query(orders, "courseID == " + SelectionHolder.getInstance().course.courseID));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored before the push, because StationAreaSelectFragment's refresh reads this hole and
        // finishes the activity when it is null.
        SelectionHolder.getInstance().hole = (Hole)this.adapter.getItem(position);

        ((TabActivity)getActivity()).pushFragment(new AreaSelectFragment(), getString(R.string.fragment_select_area));
    }

    @Override
    public void onRefresh() {
        // With no course selected there is nothing to fetch for, so the activity is closed
        // instead.
        if(SelectionHolder.getInstance().course == null) {
            getActivity().finish();
        } else {
            WebServiceManager.getInstance().fetchHoles(SelectionHolder.getInstance().course, new WebServiceManager.CompletionCallback() {
                @Override
                public void onComplete() {
                    // The list is reloaded before the spinner stops, so the fetched holes are
                    // already shown when the indicator goes away.
                    loadHoles();
                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onStatus(boolean unauthorized, boolean timeout) {
                    refreshLayout.setRefreshing(false);

                    // Unauthorized is tested first, so a result flagged both unauthorized and
                    // timed out goes to login rather than to the timeout dialog.
                    if(unauthorized) {
                        AppDelegate.showToast(R.string.global_unauthorized);
                        AppDelegate.startLoginActivity(getActivity());
                    } else if(timeout) {
                        AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, getActivity());
                    } else {
                        AppDelegate.showErrorDialog(R.string.hole_error_title, R.string.hole_error_message, getActivity());
                    }
                }
            });
        }
    }

    /**
     * Keeps the row's text view so bindView only has to set its text.
     */
    private static class HoleHolder implements ViewHolder {
        public TextView text;
    }
}
