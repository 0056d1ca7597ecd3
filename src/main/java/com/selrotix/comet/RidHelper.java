/*
 * Saves a rid and the time it was saved, in seconds, to preferences. setRid returns true only if
 * both writes succeed, and it skips the second write if the first fails.
 */
package com.selrotix.comet;

import com.selrotix.helpers.PreferencesStorageHelper;

public class RidHelper {
	
	public static final long RID_VALIDITY = 1800L; // i.e. 30 minutes
	
	private static long now() {
		// current time in seconds
		return System.currentTimeMillis() / 1000L;
	}
	
	public static int getRid() {
		return 0;
	}
	
	public static boolean setRid(int rid) {
		return PreferencesStorageHelper.setLong("maxRidUpdated", now()) && PreferencesStorageHelper.setInt("maxRid", rid);
	}
}
