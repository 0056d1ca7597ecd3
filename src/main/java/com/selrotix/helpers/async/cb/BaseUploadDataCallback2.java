/*
 * Joins BaseDataCallback2's default error handling with IUploadCallback's setMax and onChange
 * progress, which subclasses implement.
 */
package com.selrotix.helpers.async.cb;

public abstract class BaseUploadDataCallback2<S,E1,E2> extends BaseDataCallback2<S,E1,E2> implements IDataUploadCallback2<S,E1,E2> {

}
