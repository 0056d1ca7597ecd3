/*
 * Holds the owning DataRequestTask and an upload callback for subclasses to use; setProgress
 * ignores progress values unless a subclass overrides it.
 */
package com.selrotix.helpers.async;

import com.selrotix.helpers.async.cb.IUploadCallback;

public abstract class BaseRequestExecutor {

	protected DataRequestTask parentTask;
	protected IUploadCallback uploadCb;
	
	public void setParentTask(DataRequestTask parentTask)
	{
		this.parentTask = parentTask;
	}
	
	public void setUploadCallback(IUploadCallback cb)
	{
		this.uploadCb = cb;
	}
	
	public void setProgress(Integer... values)
	{
		// do nothing by default
	}
}
