package com.location;

import android.location.Location;

/**
 * Choosing between two position fixes.
 */
public class LocationUtil {
	/**
	 * Whether the new fix should replace the current one: any fix beats none, a fix newer by more
	 * than maxAge wins, one older by more than maxAge loses, otherwise the more accurate wins.
	 */
	public static boolean isBetterLocation(Location location, Location current, long maxAge) {
		if (current == null) {
			return true;
		}
		long delta = location.getTime() - current.getTime();
		if (delta > maxAge) {
			return true;
		}
		if (delta < -maxAge) {
			return false;
		}
		return location.getAccuracy() <= current.getAccuracy() || delta > 0
				&& location.getAccuracy() - current.getAccuracy() < 200;
	}
}
