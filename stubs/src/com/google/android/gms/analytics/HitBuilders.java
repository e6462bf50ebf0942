// Stand-in for the analytics hit builders of Play services, which are not served here.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    /** Builder of a screen-view hit. */
    public static class ScreenViewBuilder {
        /** Builds the hit. */
        public Map<String, String> build() {
            // Always an empty map in this stub, unlike Play services, whose builder fills in the
            // hit's parameters.
            return new HashMap<>();
        }
    }
}
