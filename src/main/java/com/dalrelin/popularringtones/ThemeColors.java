package com.dalrelin.popularringtones;

import android.content.Context;
import android.content.res.TypedArray;

public final class ThemeColors {
	private ThemeColors() {
	}

	/** The theme the context was started with. */
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/** The app's name, shared when nothing describes a track. */
	public static String getDisplayName(Context context, int themeId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** The theme's primary colour. */
	public static int resolveColor(Context context) {
		TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}
}
