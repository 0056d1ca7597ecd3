/*
 * Extends BaseDataCallback2 with onException3, keeping the default handlers and logout broadcast
 * from BaseDataCallback0.
 */
package com.selrotix.helpers.async.cb;

public abstract class BaseDataCallback3<S,E1,E2,E3> extends BaseDataCallback2<S,E1,E2> implements IDataCallback3<S,E1,E2,E3> {

}
