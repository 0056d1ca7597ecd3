/*
 * Combines the three-extra-exception callback with upload progress reporting, adding no methods.
 */
package com.selrotix.helpers.async.cb;

public interface IDataUploadCallback3<S,E1,E2,E3> extends IDataCallback3<S,E1,E2,E3>,IUploadCallback{

}
