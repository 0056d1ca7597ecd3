package com.selrotix.helpers.async.cb;

/**
 * Callback interface receiving the result of an API call that may throw two exception types
 * @see IDataCallback1
 */
public interface IDataCallback2<S,E1,E2> extends IDataCallback1<S,E1> {
	
	/**
	 * Called on the second exception type
	 * @param error
	 */
	public void onException2(E2 error);
	
}
