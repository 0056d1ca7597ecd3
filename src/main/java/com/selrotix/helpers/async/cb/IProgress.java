package com.selrotix.helpers.async.cb;

/**
 * Callback interface to track the progress of an asynchronous operation.
 */
public interface IProgress {
	
	public void onProgressUpdate(int percent);
	
}
