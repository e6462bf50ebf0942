/*
 * Lists the current user's favorite manual commands for the selected course, each followed by its
 * stations. From here the user can rename a favorite, remove it, clear all favorites, or turn a
 * favorite's stations into the station selection. reloadFavorites() queries and sorts the
 * commands, then packs them into alternating sections of an insertion-ordered map that the
 * SectionedAdapter renders: even sections hold one command cell and odd sections hold station
 * rows. The list is rebuilt from the database in onResume(), on the stations-updated broadcast,
 * and after rename, remove or clear, never edited in place.
 */
package com.prisafen.torolynxmap.favorites;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bitsuites.adapters.SectionedAdapter;
import com.bitsuites.adapters.ViewHolder;
import com.bitsuites.database.modelobjects.SortDescriptor;
import com.google.gson.internal.LinkedTreeMap;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.AppPreferences;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.ManualCommand;
import com.prisafen.torolynxmap.database.modelobjects.Station;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class FavoritesFragment extends Fragment {

  ListView list;
  /**
   * Reloads the list when a "StationsUpdatedNotification" broadcast arrives. This happens only
   * between onResume() and onPause(), where the receiver is registered and removed.
   */
  private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      reloadFavorites();
    }
  };
  /**
   * Depends on reloadFavorites() adding sections in pairs: even section indices hold a one-item
   * ManualCommand list and odd ones hold that command's stations. The layout, holder and bind code
   * all branch on section parity, so the Command-then-Stations insertion order must be kept.
   */
  private SectionedAdapter adapter = new SectionedAdapter() {
    @Override
    public int getViewTypeCount() {
      // One type for entries with row -1 plus one per section parity, so a recycled command cell
      // is never handed to a station row or the reverse.
      return 3;
    }

    @Override
    public int getItemViewType(int position) {
      SectionedAdapter.SectionEntry entry = getEntry(position);
      // For example, section 3 row 0 gives (3 % 2) + 1 = 2 (station layout), and section 2 row 5
      // gives 1 (command layout).
      return entry.row == -1 ? 0 : (entry.section % 2) + 1;
    }

    @Override
    public View createView(int position, int section, View convertView) {
      return section % 2 == 0 ? getActivity().getLayoutInflater().inflate(R.layout.cell_favorites, null) : getActivity().getLayoutInflater().inflate(R.layout.cell_station_compact, null);
    }

    @Override
    public ViewHolder createViewHolder(int position, int section, View view) {
      // The holder type must match the layout inflated in createView() for the same section, or
      // the casts below and in bindView() fail.
      ViewHolder holder = section % 2 == 0 ? new FavoriteViewHolder() : new StationViewHolder();

      if (section % 2 == 0) {
        ((FavoriteViewHolder)holder).nameView = (TextView)view.findViewById(R.id.cell_favorites_name);
        ((FavoriteViewHolder)holder).optionsButton = (Button)view.findViewById(R.id.cell_favorites_options);
      } else {
        ((StationViewHolder)holder).groupView = (TextView)view.findViewById(R.id.cell_station_compact_group);
        ((StationViewHolder)holder).satelliteView = (TextView)view.findViewById(R.id.cell_station_compact_satellite);
        ((StationViewHolder)holder).stationView = (TextView)view.findViewById(R.id.cell_station_compact_station);
        ((StationViewHolder)holder).descriptionView = (TextView)view.findViewById(R.id.cell_station_compact_description);
      }

      return holder;
    }

    @Override
    public void bindView(int position, int section, int row, ViewHolder holder, View convert) {
      if (section % 2 == 0) {
        final FavoriteViewHolder fvh = (FavoriteViewHolder)holder;
        // This cast holds only because even sections contain nothing but ManualCommand items.
        final ManualCommand command = (ManualCommand)getItem(position);

        fvh.nameView.setText(command.getDisplayName());
        // A fresh listener is set on every bind, so a recycled cell always opens the options for
        // the command it currently shows.
        fvh.optionsButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showFavoriteOptions(command);
          }
        });
      } else {
        StationViewHolder svh = (StationViewHolder)holder;
        Station station = (Station)getItem(position);

        svh.groupView.setText(String.valueOf(station.groupNum));
        svh.satelliteView.setText(String.valueOf(station.satelliteNum));
        svh.stationView.setText(String.valueOf(station.stationNum));
        svh.descriptionView.setText(station.stationDescriptor);
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
    View v = inflater.inflate(R.layout.fragment_favorites, null);
    list = (ListView)v.findViewById(R.id.favorites_list);
    list.setAdapter(adapter);

    return v;
  }

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setHasOptionsMenu(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    AnalyticsTracker.trackScreen("Favorites");

    // Reloading before registering covers any broadcast sent while the fragment was paused and the
    // receiver was not listening.
    reloadFavorites();
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("StationsUpdatedNotification"));
  }

  @Override
  public void onPause() {
    super.onPause();

    // Pairs with the registration in onResume(), so the receiver is never registered twice.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(R.menu.menu_clear, menu);

    // Always show the clear button in the action bar
    menu.findItem(R.id.menu_clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    super.onCreateOptionsMenu(menu, inflater);
  }

  private void reloadFavorites() {
    // Load the favorites
    Map<String, List<?>> map = new LinkedTreeMap<>();
    // Newest dateSent first, limited to the lower-cased user name (single quotes doubled for the
    // query string) and the selected course.
    List<ManualCommand> favorites = new ManualCommand().querySorted(Arrays.asList(new SortDescriptor("dateSent", false)), "user == '" + AppPreferences.getUserName().toLowerCase().replace("'", "''") + "' AND favorite == 1 AND courseID == " + SelectionHolder.getInstance().course.courseID);

    // Sort the favorites
    Collections.sort(favorites, new Comparator<ManualCommand>() {
      @Override
      public int compare(ManualCommand first, ManualCommand second) {
        // Unnamed favorites sort after named ones
        int code = first.favoriteName == null ? 1 : -1;

        // Collections.sort is stable, so unnamed favorites, and named ones that compare equal,
        // keep the newest-first order from the query.
        if (first.favoriteName == null && second.favoriteName == null) {
          code = 0;
        } else if (first.favoriteName != null && second.favoriteName != null) {
          code = first.favoriteName.compareToIgnoreCase(second.favoriteName);
        }

        return code;
      }
    });

    // The running index keeps every section key unique, even when two favorites share a display
    // name.
    int index = 0;
    for (ManualCommand command : favorites) {
      // Load the stations for each command
      List<Station> stations = command.getStations();
      stations = Station.sort(Station.SortOrder.DescriptionUp, stations);

      // Wrapping the command in a one-element list makes its section a single row.
      map.put("Command" + index, Arrays.asList(command));
      map.put("Stations" + index, stations);

      index++;
    }

    // Replaces every section at once; with no favorites the map is empty and so is the list.
    adapter.setSections(map);
  }

  /**
   * Shows a confirmation dialog whose positive button queries the user's commands for the course
   * and clears each one's favorite flag. A command still in the history is saved with the flag
   * cleared, and any other command is deleted; the list is then rebuilt.
   */
  private void confirmClear() {
    // Ask for a clear confirmation
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.favorites_clear_title);
    builder.setMessage(R.string.favorites_clear_message);
    builder.setPositiveButton(R.string.global_clear, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        List<ManualCommand> favorites = new ManualCommand().query("user == '" + AppPreferences.getUserName().toLowerCase().replace("'", "''") + "' AND courseID == " + SelectionHolder.getInstance().course.courseID);

        for (ManualCommand command : favorites) {
          command.favorite = false;

          if (command.history) { // If this command is also part of the history
            command.save();
          } else {
            command.delete();
          }
        }

        reloadFavorites();
      }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    }).setIcon(android.R.drawable.ic_dialog_alert).show();
  }

  /**
   * Pre-fills any existing name and, on OK, stores the text exactly as entered. An empty entry is
   * still a non-null name, so it sorts among the named favorites rather than after them.
   */
  private void renameFavorite(final ManualCommand command) {
    final EditText input = new EditText(getActivity());
    if (command.favoriteName != null) {
      input.setText(command.favoriteName);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.favorites_name).setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        command.favoriteName = input.getText().toString();
        command.save();

        reloadFavorites();
      }
    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
      }
    }).show();
  }

  /**
   * The option index received by the click listener is the position in the menu list, so the add()
   * order here must match the item checks below.
   */
  public void showFavoriteOptions(final ManualCommand command) {
    List<String> menu = new ArrayList<>();
    menu.add(getString(R.string.favorites_name));
    menu.add(getString(R.string.favorites_set_list));
    menu.add(getString(R.string.favorites_add_list));
    menu.add(getString(R.string.favorites_remove_favorite));

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(command.getDisplayName()).setItems(menu.toArray(new String[menu.size()]), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        if (item == 0) {
          renameFavorite(command);
        } else if (item == 1) { // Set as station list
          // Deselect all selected stations of the course
          List<Station> selected = new Station().query("selected == 1 AND courseID == " + SelectionHolder.getInstance().course.courseID);
          for (Station station : selected) {
            station.selected = false;
            station.save();
          }

          // Select all the related stations from this favorite
          for (Station station : command.getStations()) {
            station.selected = true;
            station.save();
          }
        } else if (item == 2) { // Add to the station list
          // Select all the related stations from this favorite
          for (Station station : command.getStations()) {
            station.selected = true;
            station.save();
          }
        } else if (item == 3) { // Remove favorite
          // Unlike clearing, removing keeps the command row and only drops the flag and name.
          command.favorite = false;
          command.favoriteName = null;
          command.save();

          reloadFavorites();
        }
      }
    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    }).show();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_clear:
        // The clear only happens after the user confirms in the dialog.
        confirmClear();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Holds the views for a command cell, filled in createViewHolder() for even sections.
   */
  private static class FavoriteViewHolder implements ViewHolder {
    public TextView nameView;
    public Button optionsButton;
  }

  /**
   * Holds the views for a station row, filled in createViewHolder() for odd sections.
   */
  private static class StationViewHolder implements ViewHolder {
    public TextView groupView;
    public TextView satelliteView;
    public TextView stationView;
    public TextView descriptionView;
  }
}
