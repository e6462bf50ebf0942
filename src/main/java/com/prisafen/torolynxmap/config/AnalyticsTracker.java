package com.prisafen.torolynxmap.config;

import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.h;

public class AnalyticsTracker {

    private static h tracker;

    /**
     * Does nothing while tracker is null, so the screen view is dropped rather than queued.
     */
    public static void trackScreen(String screenName) {
        if (tracker != null) {
            tracker.a(screenName);
            tracker.a(new f.a_2().a());
        }
    }
}
