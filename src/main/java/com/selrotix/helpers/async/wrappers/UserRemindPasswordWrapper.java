/*
 * Runs only the base-class handling of a successful response; it reads nothing from the body.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;

import org.json.JSONException;

public class UserRemindPasswordWrapper extends GenericSuccessWrapper
{
	public UserRemindPasswordWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException
	{
		super(response);
	}
}
