package com.welvitro.util;

/**
 * Tells when a fixed interval has passed since it was last started.
 */
public class IntervalTimer {
	private final long millis;
	private long start;

	public IntervalTimer(long millis) {
		this.millis = millis;
		reset();
	}

	/** Starts the interval again from now. */
	public void reset() {
		start = System.currentTimeMillis();
	}

	/** True when the interval has passed, which also starts the next one. */
	public boolean elapsed() {
		if (System.currentTimeMillis() - start < millis) {
			return false;
		}
		reset();
		return true;
	}
}
