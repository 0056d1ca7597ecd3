package com.selrotix.helpers.async.cb;

/**
 * Callback interface receiving the result of an API call that may throw three exception types
 * @see IDataCallback2
 */
public interface IDataCallback3<S,E1,E2,E3> extends IDataCallback2<S,E1,E2> {
	
	/**
	 * Called on the third exception type
	 * @param error
	 */
	public void onException3(E3 error);
	
}
