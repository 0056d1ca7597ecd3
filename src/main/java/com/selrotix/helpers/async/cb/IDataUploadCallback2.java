/*
 * Combines the two-extra-exception callback with upload progress reporting, adding no methods.
 */
package com.selrotix.helpers.async.cb;

public interface IDataUploadCallback2<S,E1,E2> extends IDataCallback2<S,E1,E2>,IUploadCallback{
	
}
