/*
 * Sends a Google Analytics screen-view hit under the given screen name, and does nothing while the
 * static tracker field is null.
 */
package com.prisafen.torolynxmap.config;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

    private static Tracker tracker;

    public static void trackScreen(String screenName) {
        if (tracker != null) {
            // The screen name is set on the tracker first, so the hit built on the next line is
            // reported under that screen.
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
