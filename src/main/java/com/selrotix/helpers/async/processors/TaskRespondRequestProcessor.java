/*
 * Sets up the shared request processor for responding to a task: results are parsed into
 * TaskRespondWrapper, and failures are typed as ApiResponseAddException or
 * ApiResponseAddValidationException.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback2;
import com.selrotix.helpers.async.wrappers.TaskRespondWrapper;
import com.selrotix.model.exceptions.ApiResponseAddException;
import com.selrotix.model.exceptions.ApiResponseAddValidationException;

public class TaskRespondRequestProcessor extends RequestProcessor<TaskRespondWrapper, ApiResponseAddException, ApiResponseAddValidationException, Void> {

	public TaskRespondRequestProcessor() {
		// These are the response-add exception types, not the task-add ones that the two task-add
		// processors use.
		super(TaskRespondWrapper.class, ApiResponseAddException.class, ApiResponseAddValidationException.class);
	}

	@Override
	public void process(IRequest request, IDataCallback2<TaskRespondWrapper, ApiResponseAddException, ApiResponseAddValidationException> cb) {
		super.process(request, cb);
	}

}
