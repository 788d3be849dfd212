package com.dalrelin.popularringtones;

public final class ObjectHelper {
	private ObjectHelper() {
	}

	/** Null-safe equals: two nulls are equal. */
	public static boolean equal(Object a, Object b) {
		return (a == b) || ((a != null) && a.equals(b));
	}
}
