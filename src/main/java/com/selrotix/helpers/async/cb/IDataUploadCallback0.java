/*
 * Joins IDataCallback0 result handling with IUploadCallback's setMax and onChange progress, adding
 * no methods.
 */
package com.selrotix.helpers.async.cb;

public interface IDataUploadCallback0<S> extends IDataCallback0<S>,IUploadCallback{
	
}
