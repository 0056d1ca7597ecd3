/*
 * Process-wide singleton holding weak references to added activities; it finishes the oldest once
 * more than five are tracked.
 */
package com.selrotix.config;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

	public static final String LOG = "ActivityStack";

	private static ActivityStack instance;

	private static List<WeakReference<Activity>> stack;

	private ActivityStack(){
		stack = new ArrayList<WeakReference<Activity>>();
	}

	public static ActivityStack getInstance(){
		if (instance == null) instance = new ActivityStack();
		return instance;
	}

	public void addActivity(Activity act){
		stack.add(new WeakReference<Activity>(act));
		
		//clear empty WeakReferences
		for (WeakReference<Activity> toRemove : stack){
			if (toRemove.get() == null){
				stack.remove(toRemove);
				break;
			}
		}

		//close activities over limit of five
		if (stack.size() > 5){
			WeakReference<Activity> wR = stack.get(0);
			if (wR.get() != null){
				wR.get().finish();
			}
			stack.remove(0);
		}
	}

}
