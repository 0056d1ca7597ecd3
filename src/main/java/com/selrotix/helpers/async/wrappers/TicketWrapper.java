/*
 * Reads the ticket fields from the "data" object of a successful response. Most fields are
 * required and throw JSONException when missing. "valid_by_ajax" may be null, which leaves
 * validByAjax as a null Long, and "ticket_id" may be absent.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketWrapper extends GenericSuccessWrapper
{
	private long validByRank;
	private Long validByAjax = null;
	private int taskId;
	private int ticketId;
	private long time;
	private int ticketValid;
	
	public TicketWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException
	{
		super(response);
		JSONObject data = response.getJsonResponse().getJSONObject("data");
		validByRank = data.getLong("valid_by_rank");
		// Android's org.json getString returns the text "null" for a JSON null, so a JSON null and
		// the string "null" (in any case) both leave validByAjax null; the key itself must still
		// be present.
		if (!data.getString("valid_by_ajax").equalsIgnoreCase("null"))
		{
			validByAjax = data.getLong("valid_by_ajax");	
		}
		
		taskId = data.getInt("task_id");
		// When "ticket_id" is absent, ticketId keeps its default of 0.
		if (data.has("ticket_id"))
		{
			ticketId = data.getInt("ticket_id");
		}
		time = data.getLong("time");
		ticketValid = data.getInt("ticket_valid");

	}

	public long getValidByRank()
	{
		return validByRank;
	}

	public Long getValidByAjax()
	{
		return validByAjax;
	}

	public int getTaskId()
	{
		return taskId;
	}

	public int getTicketId()
	{
		return ticketId;
	}

	public long getTime()
	{
		return time;
	}

	public int getTicketValid()
	{
		return ticketValid;
	}
}
