/*
 * Sets up the same task-add result and exception types as the plain task-add processor, but
 * installs a RequestUploadExecutor and takes an upload-capable callback.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.RequestUploadExecutor;
import com.selrotix.helpers.async.cb.IDataUploadCallback2;
import com.selrotix.helpers.async.wrappers.TaskAddWrapper;
import com.selrotix.model.exceptions.ApiTaskAddException;
import com.selrotix.model.exceptions.ApiTaskAddValidationException;

public class TaskAddUploadRequestProcessor extends RequestProcessor<TaskAddWrapper, ApiTaskAddException, ApiTaskAddValidationException, Void>  {

	public TaskAddUploadRequestProcessor() {
		super(TaskAddWrapper.class, ApiTaskAddException.class, ApiTaskAddValidationException.class);
		// The executor is set in the constructor, so the upload executor is already in place when
		// process is first called.
		setRequestExecutor(new RequestUploadExecutor());
	}

	@Override
	public void process(IRequest request, IDataUploadCallback2<TaskAddWrapper, ApiTaskAddException, ApiTaskAddValidationException> cb) {
		super.process(request, cb);
	}

}
