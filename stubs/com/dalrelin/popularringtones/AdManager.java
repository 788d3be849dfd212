// Stand-in for the ad service: no ad is fetched or shown.
package com.dalrelin.popularringtones;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Shows no ad: the ad area stays empty. */
    public static void showAds(Activity activity, LinearLayout adLayout) {
    }

    /** Nothing to refresh without an ad service. */
    public static void refresh() {
    }
}
