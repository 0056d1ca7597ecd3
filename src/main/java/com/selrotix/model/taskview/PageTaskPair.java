/*
 * Pairs a page number with the task stored on it, exposing the two values under named getters.
 */
package com.selrotix.model.taskview;

import android.util.Pair;

import com.selrotix.model.ModelTask;

public class PageTaskPair extends Pair<Integer, ModelTask> {
	public PageTaskPair(Integer first, ModelTask second) {
		super(first, second);
	}

	public Integer getPage() {
		return first;
	}
	
	public ModelTask getTask() {
		return second;
	}
}
