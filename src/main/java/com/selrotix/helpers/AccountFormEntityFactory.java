/*
 * Builds URL-encoded HTTP form bodies that carry the nick and auth_token of the account held by
 * the factory, either alone or appended to fields supplied by the caller.
 */
package com.selrotix.helpers;

import com.selrotix.model.IAccountable;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class AccountFormEntityFactory {
	private IAccountable accountable;
	
	public AccountFormEntityFactory(IAccountable accountable) {
		this.accountable = accountable;
	}
	
	public UrlEncodedFormEntity getEntity() throws UnsupportedEncodingException {
		return new UrlEncodedFormEntity(
				Arrays.asList(new BasicNameValuePair("nick", accountable.getNick()),
						      new BasicNameValuePair("auth_token", accountable.getAuthToken())));
	}
	
	/**
	 * Appends the two account fields to the caller's list itself. The list must therefore accept
	 * add (a list from Arrays.asList would throw), and it still holds the extra pairs afterwards.
	 */
	public UrlEncodedFormEntity getEntity(List<NameValuePair> dataToSend) throws UnsupportedEncodingException {
		dataToSend.add(new BasicNameValuePair("nick", accountable.getNick()));
		dataToSend.add(new BasicNameValuePair("auth_token", accountable.getAuthToken()));
		return new UrlEncodedFormEntity(dataToSend);
	}
}
