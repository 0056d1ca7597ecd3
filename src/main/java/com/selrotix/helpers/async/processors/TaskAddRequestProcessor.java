/*
 * Sets up the shared RequestProcessor for adding a task: results arrive as TaskAddWrapper,
 * failures as ApiTaskAddException or ApiTaskAddValidationException, and process passes straight to
 * the parent.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback2;
import com.selrotix.helpers.async.wrappers.TaskAddWrapper;
import com.selrotix.model.exceptions.ApiTaskAddException;
import com.selrotix.model.exceptions.ApiTaskAddValidationException;

public class TaskAddRequestProcessor extends RequestProcessor<TaskAddWrapper, ApiTaskAddException, ApiTaskAddValidationException, Void> {

	public TaskAddRequestProcessor() {
		// The class tokens repeat the first three type arguments in the same order.
		super(TaskAddWrapper.class, ApiTaskAddException.class, ApiTaskAddValidationException.class);
	}

	@Override
	public void process(IRequest request, IDataCallback2<TaskAddWrapper, ApiTaskAddException, ApiTaskAddValidationException> cb) {
		super.process(request, cb);
	}

}
