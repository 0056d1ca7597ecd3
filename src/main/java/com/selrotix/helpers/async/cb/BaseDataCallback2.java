/*
 * Extends BaseDataCallback1 with onException2; the shared error handlers still come from
 * BaseDataCallback0.
 */
package com.selrotix.helpers.async.cb;

public abstract class BaseDataCallback2<S,E1,E2> extends BaseDataCallback1<S,E1> implements IDataCallback2<S, E1,E2> {

}
