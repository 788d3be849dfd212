// Stand-in for the analytics service: events are written to the log and sent nowhere.
package com.dalrelin.popularringtones;

import android.util.Log;

public final class AnalyticsTracker {
    private AnalyticsTracker() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("AnalyticsTracker", category + " / " + action + " / " + label);
    }
}
