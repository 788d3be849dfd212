package com.dalrelin.popularringtones;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	/** A new request code on each call. */
	public static int next() {
		return lastCode.incrementAndGet();
	}
}
