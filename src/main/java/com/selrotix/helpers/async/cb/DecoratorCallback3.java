/*
 * Lifts an IDataCallback2 into an IDataCallback3 by sending success, both earlier extra error
 * types and every shared handler to the wrapped callback. Only onException3 stays abstract, so a
 * subclass implements just the mapping for the newest error type. Through DecoratorCallback2 and
 * DecoratorCallback1, a chain can reach back to a plain IDataCallback0.
 */
package com.selrotix.helpers.async.cb;

import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;
import com.selrotix.model.exceptions.ApiGenericException;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public abstract class DecoratorCallback3<S,E1,E2,E3> implements IDataCallback3<S, E1,E2,E3> {
	private IDataCallback2<S, E1,E2> wrapped; //callback all calls are delegated to
	
	/**
	 * wrapped must not be null; each forwarding method dereferences it directly.
	 */
	public DecoratorCallback3(IDataCallback2<S, E1,E2> wrapped) {
		this.wrapped = wrapped;
	}
	
	@Override
	public void onSuccess(S response) {
		wrapped.onSuccess(response);
	}
	
	@Override
	public void onException1(E1 error) {
		wrapped.onException1(error);
	}
	
	/**
	 * Both E1 and E2 go to the wrapped callback, which already declares handlers for them.
	 */
	@Override
	public void onException2(E2 error) {
		wrapped.onException2(error);
	}
	
	@Override
	public void onUnexpectedFail(Exception error) {
		wrapped.onUnexpectedFail(error);
	}

	@Override
	public void onJSONException(JSONException error) {
		wrapped.onJSONException(error);
	}

	@Override
	public void onInterruptedException(InterruptedException error) {
		wrapped.onInterruptedException(error);
	}

	@Override
	public void onClientProtocolException(ClientProtocolException error) {
		wrapped.onClientProtocolException(error);
	}

	@Override
	public void onIOException(IOException error) {
		wrapped.onIOException(error);
	}

	@Override
	public void onImpossibleConstructionException(ImpossibleConstructionException error) {
		wrapped.onImpossibleConstructionException(error);
	}
	
	/**
	 * Passed through as is, so logout on a fatal error depends only on the wrapped callback.
	 */
	@Override
	public void onGenericException(ApiGenericException error) {
		wrapped.onGenericException(error);
	}
	
	@Override
	public void onLogout(ApiGenericException error) {
		wrapped.onLogout(error);
	}

}
