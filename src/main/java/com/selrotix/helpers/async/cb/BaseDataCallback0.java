package com.selrotix.helpers.async.cb;

import android.content.Intent;

import com.selrotix.helpers.async.wrappers.ImpossibleConstructionException;
import com.selrotix.model.InstallationInformation;
import com.selrotix.model.exceptions.ApiGenericException;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Sends every specific failure to onUnexpectedFail, so subclasses only need onSuccess and
 * onUnexpectedFail and can override the handlers they treat differently.
 */
public abstract class BaseDataCallback0<S> implements IDataCallback0<S> {
	public static final String BROADCAST_INTENT = "com.selrotix.helpers.async.cb.ACTION_LOGOUT";
	
	@Override
	public void onJSONException(JSONException e) {
		onUnexpectedFail(e);
	}
	
	@Override
	public void onImpossibleConstructionException(ImpossibleConstructionException e) {
		onUnexpectedFail(e);
	}
	
	@Override
	public void onClientProtocolException(ClientProtocolException e) {
		onUnexpectedFail(e);
	}
	
	@Override
	public void onInterruptedException(InterruptedException e) {
		onUnexpectedFail(e);
	}
	
	@Override
	public void onIOException(IOException e) {
		onUnexpectedFail(e);
	}
	
	@Override
	public void onGenericException(ApiGenericException e) {
		// default behavior for generic exception is to fall back to the unexpected fail handler; fatal ones also trigger logout
		if(e.isFatal()) 
			onLogout(e);
		
		// For fatal errors this runs after onLogout, so both handlers get the same exception.
		onUnexpectedFail(e);
	}
	
	@Override
	public void onLogout(ApiGenericException e) {
		// default broadcast fired
		// subclass to implement a different logout behavior
		
		Intent i = new Intent();
		i.setAction(BROADCAST_INTENT);
		
		// The broadcast has no extras; receivers know it only by its action.
		InstallationInformation.getContext().sendBroadcast(i);
	}

}
