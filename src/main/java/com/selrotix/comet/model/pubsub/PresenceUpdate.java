/*
 * Wraps a presence-update event array in a ModelTaskUsersCollection built once in the constructor.
 * Any JSONException from building it goes to the caller.
 */
package com.selrotix.comet.model.pubsub;

import com.selrotix.model.ModelTaskUsersCollection;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class PresenceUpdate implements Serializable
{


	private static final long serialVersionUID = -3367696227359696402L;
	private ModelTaskUsersCollection taskUsers;
	
	public final static String EVENT_NAME = "presence_update";
	


	
	public PresenceUpdate(JSONArray json) throws JSONException 
	{

		this.taskUsers = new ModelTaskUsersCollection (json);
		
	}



	public ModelTaskUsersCollection getTaskUsers() {
		return taskUsers;
	}
	
	


}
