/*
 * Permits events whose data, parsed as JSON from its string form, has an integer "from" equal to
 * the given id. Missing or unparsable fields make it refuse, and the event name is ignored.
 */
package com.selrotix.comet.filter;

import com.selrotix.helpers.ZLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterPrivateMessageForUser implements IFilter {

	private int from;

	public FilterPrivateMessageForUser(int from) {
		this.from = from;
	}

	@Override
	public boolean permit(String name, Object data) {

		boolean ret = true;
		try {
			JSONObject json = new JSONObject(data.toString());
			if (json.getInt("from") != from) {
				ret = false;
			}
		} catch (JSONException e) {
			ZLog.printStackTrace(e);
			ret = false;
		}
		return ret;
	}
}
