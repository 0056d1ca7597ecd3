/*
 * Filters android.util.Log calls per tag. A message is written only when its tag is in minLevels
 * with a minimum priority at or below the call's level; tags absent from the map follow
 * defaultPolicy.
 */
package com.selrotix.helpers;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ZLog {
	private static final boolean printStackTrace = false;
	private static final boolean defaultPolicy = false;
	/**
	 * Only read in this class, so for an unmapped tag isSatisfiable returns defaultPolicy, which
	 * is false.
	 */
	private static final Map<String, Integer> minLevels = new HashMap<String, Integer>();
	
    private static boolean isSatisfiable(String name, int priority) {
    	if (!minLevels.containsKey(name))
    		return defaultPolicy;
    	
    	int minpriority = minLevels.get(name).intValue();
    	// Android priorities rise from VERBOSE to ERROR, so a tag mapped to Log.WARN passes w and
    	// e but not i or d.
    	return priority >= minpriority;
    }
    
    public static void d(String tag, String msg) {
    	if (isSatisfiable(tag, Log.DEBUG)) {
            // A null message is logged as the text "null".
            Log.d(tag, msg == null ? "null" : msg);
        }
    }
    
	public static void i(String tag, String msg) {
    	if (isSatisfiable(tag, Log.INFO)) {
            Log.i(tag, msg == null ? "null" : msg);
        }
    }
	
	public static void e(String tag, String msg) {
	    if (isSatisfiable(tag, Log.ERROR)) {
	    	Log.e(tag, msg == null ? "null" : msg);
	    }
	}
	
	public static void v(String tag, String msg) {
	    if (isSatisfiable(tag, Log.VERBOSE)) {
	    	Log.v(tag, msg == null ? "null" : msg);
	    }
	}
	
	public static void w(String tag, String msg) {
	    if (isSatisfiable(tag, Log.WARN)) {
	    	Log.w(tag, msg == null ? "null" : msg);
	    }
	}

	public static void i(String tag, String msg, Exception e) {
		if (isSatisfiable(tag, Log.INFO)) {
			Log.w(tag, msg == null ? "null" : msg, e); // TODO Make correct priority
		}
	}

	/**
	 * Prints only when the printStackTrace constant is true, and it is false, so calls here print
	 * nothing.
	 */
	public static void printStackTrace(Exception e) {
		if (printStackTrace) {
			e.printStackTrace();
		}
	}
}
