package com.selrotix.helpers.async.cb;

/**
 * Callback interface receiving the result of an API call that may throw one exception type
 * @see IDataCallback0
 */
public interface IDataCallback1<S,E1> extends IDataCallback0<S> {
	
	/**
	 * Called on the first exception type
	 * @param error
	 */
	public void onException1(E1 error);
	
}
