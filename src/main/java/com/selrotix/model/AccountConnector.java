/*
 * Stores and reads the logged-in account's data: the auth token, nick, serialized ModelUserAuth
 * and Facebook id, each in its own internal-storage entry via InternalStorageHelper. A static
 * context set by initialize backs the calls, so initialize must run before any getter or setter.
 * getInstance lazily creates one shared object, and removeInstance drops it without touching the
 * context or the stored values.
 */
package com.selrotix.model;

import android.content.Context;

import com.selrotix.helpers.InternalStorageHelper;
import com.selrotix.helpers.SerializationHelper;

public class AccountConnector
{
	private static final String authTokenFile = "auth_token";
	private static final String nickFile = "nick";
	private static final String authUserFile = "auth_user";
	private static final String fbIdFile = "fb_id";

	private static Context context;
	private static AccountConnector instance = null;

	private AccountConnector()
	{
	}

	/**
	 * Must be called with current context prior first use.
	 * @param applicationContext - current app context
	 */
	public static void initialize(final Context applicationContext)
	{
		context = applicationContext;
	}

	public static AccountConnector getInstance()
	{
		if (instance == null)
		{
			instance = new AccountConnector();
		}
		return instance;
	}

	public static void removeInstance()
	{
		instance = null;
	}

	public void clearAuthorizationData()
	{
		// Deletes all four entries but keeps the instance and context, so the same object can
		// store a new login afterwards.
		InternalStorageHelper.cleanValue(context, authTokenFile);
		InternalStorageHelper.cleanValue(context, nickFile);
		InternalStorageHelper.cleanValue(context, authUserFile);
		InternalStorageHelper.cleanValue(context, fbIdFile);
	}

	/**
	 * Uses the passed context rather than the static one. The result is true only when nick, token
	 * and auth user all exist; the Facebook id is not required.
	 */
	public boolean settingsFilled(final Context context)
	{
		return InternalStorageHelper.exists(context, nickFile) && InternalStorageHelper.exists(context, authTokenFile) && InternalStorageHelper.exists(context, authUserFile);
	}

	public boolean isFacebookId()
	{
		return InternalStorageHelper.exists(context, fbIdFile);
	}

	public boolean setNick(final String nick)
	{
		return InternalStorageHelper.setValue(context, nickFile, nick);
	}

	public String getNick()
	{
		return InternalStorageHelper.getValue(context, nickFile, 30);
	}

	public String getAuthToken()
	{
		return InternalStorageHelper.getValue(context, authTokenFile, 64);
	}

	public boolean setAuthToken(final String token)
	{
		return InternalStorageHelper.setValue(context, authTokenFile, token);
	}

	public boolean setAuthUser(final ModelUserAuth authUser)
	{
		return InternalStorageHelper.setValue(context, authUserFile, SerializationHelper.serializeObject(authUser));
	}

	public ModelUserAuth getAuthUser()
	{
		// Reverse of setAuthUser: reads the stored bytes, deserializes them and casts the result
		// to ModelUserAuth.
		return (ModelUserAuth) SerializationHelper.deserializeObject(InternalStorageHelper.getValueBytes(context, authUserFile, 4096, false));
	}

	public boolean setFbId(final String fbId)
	{
		// The literal text "null" in any letter case is rejected with false and nothing is
		// written. A null argument throws NullPointerException here.
		if (fbId.equalsIgnoreCase("null"))
			return false;

		return InternalStorageHelper.setValue(context, fbIdFile, fbId);
	}

	public String getFbId()
	{
		return InternalStorageHelper.getValue(context, fbIdFile, 30);
	}
}
