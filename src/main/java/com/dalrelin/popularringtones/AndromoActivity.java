package com.dalrelin.popularringtones;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the title, and shows Up when the screen
 * has a parent screen declared in the manifest.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Finds a parent screen among the class names the activity lists: another activity declared
	 * in the manifest.
	 */
	public static class ParentHelper {

		public boolean isParentReachable(AndromoActivity activity, String style) {
			return findParent(activity) != null;
		}

		static String findParent(AndromoActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names == null) return null;
			PackageManager packageManager = activity.getPackageManager();
			for (String name : names) {
				if ((name == null) || name.equals(activity.getClass().getName())) continue;
				try {
					packageManager.getActivityInfo(new ComponentName(activity, name), 0);
					return name;
				} catch (PackageManager.NameNotFoundException e) {
					// Not a declared activity
				}
			}
			return null;
		}
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		setTitle(getActivityTitleForAnalytics());

		ActionBar actionBar = getActionBar();
		if ((actionBar != null) && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Ads are loaded once the screen has been laid out
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	public void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = ParentHelper.findParent(this);
			if (parent != null) {
				Intent intent = new Intent().setClassName(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
	}
}
