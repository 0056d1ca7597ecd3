/*
 * Parses exactly the ticket fields of TicketWrapper and adds nothing; it only gives this response
 * a type of its own.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;

import org.json.JSONException;

public class TicketAnswerWrapper extends TicketWrapper
{

	public TicketAnswerWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException
	{
		super(response);
	}
}
