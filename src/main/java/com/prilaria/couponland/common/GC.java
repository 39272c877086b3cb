package com.prilaria.couponland.common;

/**
 * Frees memory before the next screen.
 */
public class GC {

	public GC() {
		// Only a hint to the runtime, which may not collect at all.
		System.gc();
	}
}
