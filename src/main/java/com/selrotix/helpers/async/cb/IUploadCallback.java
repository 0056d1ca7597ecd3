package com.selrotix.helpers.async.cb;

/**
 * Callback interface to track the progress of an upload.
 */
public interface IUploadCallback {
	public void onChange(int up);
	public void setMax(int max);
}
