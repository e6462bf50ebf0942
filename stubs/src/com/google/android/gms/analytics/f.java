// Stand-in for the analytics hit builders of Play services, which are not served here, under the
// names the app calls them by.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class f {
    /** Builder of a screen-view hit. */
    public static class a_2 {
        /** Builds the hit. */
        public Map<String, String> a() {
            return new HashMap<>();
        }
    }
}
