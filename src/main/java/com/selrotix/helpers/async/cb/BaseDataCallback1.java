/*
 * Adds the onException1 handler on top of BaseDataCallback0's defaults; subclasses implement
 * onSuccess, onUnexpectedFail and onException1.
 */
package com.selrotix.helpers.async.cb;

public abstract class BaseDataCallback1<S,E1> extends BaseDataCallback0<S> implements IDataCallback1<S, E1> {
}
