package com.selrotix.comet.model.pubsub;

import com.selrotix.comet.filter.IFilter;
import com.selrotix.helpers.ZLog;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permits only task presence packets whose task id is contained in the set of known task ids.
 * <br/>
 * If you pass empty set, no presence packets will be served either.
 */
public class FilterTaskPresence implements IFilter
{
	public static final String LOG = "FilterTaskPresence";
	private Set <Integer> knownTaskIds;

	@Override
	public boolean permit(String event, Object arg) 
	{
		boolean permit;
		try 
		{
			// arg is parsed through toString and must carry "node" and an integer "id". Bad JSON
			// or a missing key ends in rejection.
			JSONObject json = new JSONObject (arg.toString());
			PubSubGroup pubSubGroup = PubSubGroup.fromString(json.getString("node"));
			Integer taskId = json.getInt ("id");
			// The set passed to the constructor is stored, not copied, so later changes by the
			// caller affect this filter.
			permit = (pubSubGroup == PubSubGroup.TASK) && (knownTaskIds.contains(taskId));
			if (!permit)
				ZLog.w (LOG,"Got strayed presence packet for : " + pubSubGroup + "-" + taskId + "\n" +
							": Known task ids: " + knownTaskIds.toString());
		} 
		catch (JSONException e) 
		{
			ZLog.printStackTrace(e);
			permit=false;
		}
		
		
		return permit;
	}


	public FilterTaskPresence (Set <Integer> knownTaskIds)
	{
		this.knownTaskIds = knownTaskIds;
	}

}
