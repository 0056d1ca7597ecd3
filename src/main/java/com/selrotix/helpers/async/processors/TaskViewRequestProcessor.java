/*
 * Sets up the shared request processor for viewing a task, producing TaskViewWrapper with a single
 * error type, ApiTasksMobileViewException; the unused type slots are Void.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.wrappers.TaskViewWrapper;
import com.selrotix.model.exceptions.ApiTasksMobileViewException;

public class TaskViewRequestProcessor extends RequestProcessor<TaskViewWrapper, ApiTasksMobileViewException, Void, Void> {

	public TaskViewRequestProcessor() {
		// Only two class tokens are passed, matching a callback that carries one error type.
		super(TaskViewWrapper.class, ApiTasksMobileViewException.class);
	}

	@Override
	public void process(IRequest request, IDataCallback1<TaskViewWrapper, ApiTasksMobileViewException> cb) {
		super.process(request, cb);
	}

}
