// Stand-in for the minified support-library menu helper that the app was built against (served by
// no registry under this name): a() ends and b() starts the progress shown on a menu item.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Ends the item's progress: the item shows its own title or icon again. */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }

    /** Starts the item's progress: an indeterminate spinner takes the item's place. */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(com.dalrelin.popularringtones.R.layout.refresh_progress);
    }
}
