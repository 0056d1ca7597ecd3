/*
 * Keeps one SharedPreferences in a static field that initialize fills. Each setter opens its own
 * editor and commits synchronously.
 */
package com.selrotix.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the default shared preferences. initialize must run first.
 */
public class PreferencesStorageHelper {

	/**
	 * This stays null until initialize runs, so a setter called before that throws
	 * NullPointerException.
	 */
	private static SharedPreferences preferences;

	public static void initialize(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns whether the value was written.
	 */
	public static boolean setLong(String key, long value) {
		return preferences.edit().putLong(key, value).commit();
	}

	public static boolean setInt(String key, int value) {
		return preferences.edit().putInt(key, value).commit();
	}
}
