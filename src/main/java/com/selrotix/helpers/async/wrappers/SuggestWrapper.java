/*
 * Collects the "query" string of each object in the "data" array, in array order, as search
 * suggestions. A missing key, or an element that is not an object, throws JSONException out of the
 * constructor. getSuggestions returns the internal list itself.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestWrapper extends GenericSuccessWrapper
{
	private List<String> suggestions = new ArrayList<String>();
	
	public SuggestWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException
	{
		super(response);
		
		JSONArray data = response.getJsonResponse().getJSONArray("data");
		for(int i = 0; i < data.length(); i++)
		{
			suggestions.add(data.getJSONObject(i).getString("query"));
		}
	}
	
	public List<String> getSuggestions()
	{
		return suggestions;
	}
}
