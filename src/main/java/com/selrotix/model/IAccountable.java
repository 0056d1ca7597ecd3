package com.selrotix.model;

// when something has relationship with an account
public interface IAccountable
{
	/**
	 * Both values identify the account this object is tied to.
	 */
	public String getAuthToken();

	public String getNick();
}
