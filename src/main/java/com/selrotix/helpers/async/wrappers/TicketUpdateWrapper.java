/*
 * Parses exactly the ticket fields of TicketWrapper and adds nothing; it only gives this response
 * a type of its own.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;

import org.json.JSONException;

public class TicketUpdateWrapper extends TicketWrapper
{
	public TicketUpdateWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException
	{
		super(response);
	}
}
