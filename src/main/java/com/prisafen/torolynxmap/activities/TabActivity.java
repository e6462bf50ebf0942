package com.prisafen.torolynxmap.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.AppPreferences;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Course;
import com.prisafen.torolynxmap.fragments.ManualOpsFragment;
import com.prisafen.torolynxmap.map.MapFragment;
import com.prisafen.torolynxmap.favorites.OptionsFragment;
import com.prisafen.torolynxmap.select.GroupSelectFragment;
import com.prisafen.torolynxmap.select.HoleSelectFragment;

import java.util.HashMap;
import java.util.Stack;

/**
 * Keeps one stack per tab. Index 0 is the tab's root, and deeper entries come from pushFragment.
 * currentFragment is the entry shown for the current tab.
 */
public class TabActivity extends FragmentActivity implements ActionBar.TabListener {
	ActionBar.Tab selectTab;
	private Boolean selectMapFlag;
	private Fragment currentFragment;
	private String currentTabName;
	/**
	 * Keys are the tabs' displayed text (getText), not their tags. Every lookup must use that same
	 * text.
	 */
	private HashMap<String, Stack<Fragment>> fragmentStacks = new HashMap<String, Stack<Fragment>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fragments are not restored after a recreation: setupTabs builds each tab's stack anew.
		super.onCreate(null);
		
		setContentView(R.layout.activity_tab);
		
		// Fetch locations for current course
		Course course = SelectionHolder.getInstance().course;
		WebServiceManager.getInstance().fetchLocations(course, null);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		
		// Set the title from the selected course
		if (SelectionHolder.getInstance().course != null) setTitle(SelectionHolder.getInstance().course.courseName);
		
		Bundle extras = getIntent().getExtras();
		// Callers must start this activity with extras, because getExtras() returns null
		// otherwise.
		selectMapFlag = extras.getBoolean("SelectMap", false);
		
		setupTabs();
	}
	
	private void setupTabs() {
		// Set up the action bar to show tabs.
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);

		// For each of the sections in the app, add a tab to the action bar.
		ActionBar.Tab mapTab = actionBar.newTab()
				.setTag(MapFragment.class.getName())
				.setText(getString(R.string.tab_map))
				.setIcon(R.drawable.home_map_state)
				.setTabListener(this);
		selectTab = actionBar.newTab()
				.setTag(HoleSelectFragment.class.getName())
				.setText(getString(R.string.tab_select))
				.setIcon(R.drawable.tab_select_state)
				.setTabListener(this);
		ActionBar.Tab manualOpsTab = actionBar.newTab()
				.setTag(ManualOpsFragment.class.getName())
				.setText(getString(R.string.tab_manual))
				.setIcon(R.drawable.tab_manual_state)
				.setTabListener(this);
		ActionBar.Tab optionsTab = actionBar.newTab()
				.setTag(OptionsFragment.class.getName())
				.setText(getString(R.string.tab_options))
				.setIcon(R.drawable.tab_options_state)
				.setTabListener(this);
		
		// Add the tabs
		boolean hasMap = AppPreferences.hasMap();
		// Without a map there is no map tab, and the select tab comes first.
		if (hasMap) actionBar.addTab(mapTab);
		actionBar.addTab(selectTab);
		actionBar.addTab(manualOpsTab);
		actionBar.addTab(optionsTab);
		
		// Set the active tab
		if (selectMapFlag) {
			actionBar.selectTab(mapTab);
		}else {
			actionBar.selectTab(selectTab);
		}
	}
	
	/**
	 * Acts only on a change. It empties the select tab's whole stack, root included. The next
	 * onTabSelected for that tab builds a new root: GroupSelectFragment when hole mode is off,
	 * otherwise the tab's tag class.
	 */
	public void setSelectionMode(Boolean holeSelectionMode) {
		// Process toggle
		if (AppPreferences.isHoleSelectionMode() != holeSelectionMode) {
			// Update persistence
			AppPreferences.setHoleSelectionMode(holeSelectionMode);
			
			// Clear the fragments on the select tab stack
			String selectTabName = selectTab.getText().toString();
			
			// Put a new stack in place if we don't have one
			if (!fragmentStacks.containsKey(selectTabName)) {
				fragmentStacks.put(selectTabName, new Stack<Fragment>());
			}
			Stack<Fragment> selectStack = fragmentStacks.get(selectTabName);
			
			android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			
			// Remove all fragments
			for (int i = selectStack.size() -1; i >= 0; i--) {
				transaction.remove(selectStack.get(i));
				selectStack.remove(i);
			}
			
			transaction.commit();
		}
	}
	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		
		default:
			result =  super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onBackPressed() {
		
		// Overriding this prevents fragments from being popped. Instead we pop them
		// manually if they are not the first fragment. If it is the first fragment
		// we allow the activity to go away.
		Stack<Fragment> stack = fragmentStacks.get(currentTabName);
		
		// One entry means the tab is at its root, so back closes the activity instead of popping.
		if (stack.size() > 1)
			popFragment();
		else
			finish();
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the tab is reselected, we must make sure that the initial fragment is displayed
		Stack<Fragment> stack = fragmentStacks.get(tab.getText().toString());
		
		// Only acts when deeper than the root. The root becomes current, and every entry above
		// index 0 is dropped, top first.
		if (stack.size() > 1) {
			android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			
			Fragment fragment = stack.firstElement();
			transaction.hide(currentFragment);
			transaction.show(fragment);
			currentFragment = fragment;
			
			// Remove any fragments that are more than 1 level deep
			for (int i = stack.size() -1; i > 0; i--) {
				transaction.remove(stack.get(i));
				stack.remove(i);
			}
			
			transaction.commit();
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// When the tab is selected, we instantiate the fragment if it does
		// not have a fragment in its stack. Otherwise, we make sure only the first fragment
		// is visible.
		currentTabName = tab.getText().toString();
		
		if (!fragmentStacks.containsKey(currentTabName)) {
			fragmentStacks.put(currentTabName, new Stack<Fragment>());
		}
		
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment fragment;
		Stack<Fragment> stack = fragmentStacks.get(currentTabName);
		// Three cases: an empty stack gets a new root, a deeper stack is trimmed to its root, and
		// a single entry is reused.
		if (stack.size() == 0) {
			// Create the Fragment
			if (tab == selectTab && !AppPreferences.isHoleSelectionMode()) {
				fragment = Fragment.instantiate(this, GroupSelectFragment.class.getName());
			} else {
				fragment = Fragment.instantiate(this, (String) tab.getTag());
			}
			transaction.add(R.id.fragment_container, fragment, currentTabName);
			
			stack.add(fragment);
		} else if (stack.size() > 1) {
			// Only show first fragment when stack is greater than 1 deep
			fragment = stack.firstElement();
			transaction.hide(currentFragment);
			transaction.show(fragment);
			currentFragment = fragment;
			
			// Remove all but the first fragment
			for (int i = stack.size() -1; i > 0; i--) {
				transaction.remove(stack.get(i));
				stack.remove(i);
			}
		} else {
			// Normal case with 1 fragment on the stack
			fragment = stack.lastElement();
			transaction.show(fragment);
		}
		
		// Complete the changes
		currentFragment = fragment;
		
		transaction.commit();
		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Hide the tab contents
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		// currentFragment is null until the first onTabSelected runs.
		if (currentFragment != null)
			transaction.hide(currentFragment);
		
		transaction.commit();
	}
	
	/**
	 * Requires onTabSelected to have created the stack for currentTabName. The new entry becomes
	 * current under the caller's tag.
	 */
	public void pushFragment(Fragment fragment, String tag) {
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		Stack<Fragment> stack = fragmentStacks.get(currentTabName);
		
		transaction.hide(currentFragment);
		
		// Add the fragment to the stack
		transaction.add(R.id.fragment_container, fragment, tag);
		stack.add(fragment);
		
		currentFragment = fragment;
		
		transaction.commit();
	}
	
	public void popFragment() {
		Stack<Fragment> stack = fragmentStacks.get(currentTabName);
		
		if (stack.size() > 1) {
			android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			
			// The entry below the top becomes current before the top is removed. With one entry
			// nothing happens, so the root is never popped here.
			Fragment fragment = stack.get(stack.size() -2);
			transaction.remove(currentFragment);
			transaction.show(fragment);
			currentFragment = fragment;
			stack.remove(stack.size() -1);
			
			transaction.commit();
		}
	}
}
