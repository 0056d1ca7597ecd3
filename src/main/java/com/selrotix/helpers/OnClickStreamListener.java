/*
 * Callback for a click on a view that shows a task, passing both.
 */
package com.selrotix.helpers;

import android.view.View;

import com.selrotix.model.ModelTask;

public interface OnClickStreamListener {
	
	void onClick(View view, ModelTask task);
}
