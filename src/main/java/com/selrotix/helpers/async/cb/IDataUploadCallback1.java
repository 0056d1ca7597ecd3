/*
 * Combines the one-extra-exception callback with upload progress reporting, adding no methods.
 */
package com.selrotix.helpers.async.cb;

public interface IDataUploadCallback1<S,E1> extends IDataCallback1<S,E1>,IUploadCallback {
}
