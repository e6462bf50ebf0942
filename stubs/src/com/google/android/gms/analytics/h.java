// Stand-in for the analytics tracker of Play services, which is not served here, under the name
// the app calls it by. It sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class h {
    /** Sets the screen name of the following hits. */
    public void a(String screenName) {
    }

    /** Sends a hit. */
    public void a(Map<String, String> hit) {
    }
}
