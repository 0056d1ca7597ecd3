/*
 * Adapts an IDataCallback0 into an IDataCallback1 by passing success and every shared error
 * handler unchanged to the wrapped callback. Only onException1 stays abstract, so a subclass
 * decides what the extra error type means, for instance by mapping it onto one of the wrapped
 * callback's methods.
 */
package com.selrotix.helpers.async.cb;

import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;
import com.selrotix.model.exceptions.ApiGenericException;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public abstract class DecoratorCallback1<S,E1> implements IDataCallback1<S, E1> {
	private IDataCallback0<S> wrapped; //callback all calls are delegated to
	
	/**
	 * wrapped must not be null, since every forwarding method dereferences it without a check.
	 */
	public DecoratorCallback1(IDataCallback0<S> wrapped) {
		this.wrapped = wrapped;
	}
	
	@Override
	public void onSuccess(S response) {
		wrapped.onSuccess(response);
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
	 * Passed through as is, so a fatal error leads to logout only through the wrapped callback's
	 * own handling.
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
