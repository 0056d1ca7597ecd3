package com.selrotix.helpers.async.cb;

import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;
import com.selrotix.model.exceptions.ApiGenericException;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * S is the type handed to onSuccess. Each failure kind has its own method so implementations can
 * react per type. BaseDataCallback0 routes all of them to onUnexpectedFail, and it calls onLogout
 * first when an ApiGenericException is fatal.
 */
public interface IDataCallback0<S> {
	/**
	 * Callback receives the result of the asynchronous operation, the last step of the asynchronous chain. Only called if no problem occured.
	 * @param response
	 */
	public void onSuccess(S response);
	
	/**
	 * Let's the callback know if something went wrong while executing or processing an asynchronous operation. This method will be called in case of a general error.
	 * Some specific errors have more detailed methods (e.g. onJSONException)
	 * @param error
	 */
	public void onUnexpectedFail(Exception error);
	
	/**
	 * Called on JSONException
	 * @param error
	 */
	public void onJSONException(JSONException error);
	
	/**
	 * Called on InterruptedException
	 * @param error
	 */
	public void onInterruptedException(InterruptedException error);
	
	/**
	 * Called on ClientProtocolException
	 * @param error
	 */
	public void onClientProtocolException(ClientProtocolException error);
	
	/**
	 * Called on IOException
	 * @param error
	 */
	public void onIOException(IOException error);
	
	/**
	 * Called on ImpossibleConstructionException
	 * @param error
	 */
	public void onImpossibleConstructionException(ImpossibleConstructionException error);
	
	/**
	 * Called on ApiGenericException
	 * @param error
	 */
	public void onGenericException(ApiGenericException error);
	
	/**
	 * Called when an ApiGenericException requires the app to be logged out
	 * @param error
	 */
	public void onLogout(ApiGenericException error);
}
