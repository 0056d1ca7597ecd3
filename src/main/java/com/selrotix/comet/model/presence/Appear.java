/*
 * Describes a presence event whose name starts as "presence.appear"; the two name setters switch
 * it, only the last call counts, and passing false restores the appear name. The optional subject
 * and task fields decide which keys toJSON writes, and subclasses set them from their
 * constructors.
 */
package com.selrotix.comet.model.presence;

import com.selrotix.comet.model.ICometEvent;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.user.ModelUserPresenceStatus;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Appear implements Serializable, ICometEvent {
	
	private static final long serialVersionUID = -3367696227359696402L;
	public static final String EVENT_NAME_REAPPEAR = "presence.reappear";
	public static final String EVENT_NAME_DISAPPEAR = "presence.disappear";
	public static final String EVENT_NAME_APPEAR = "presence.appear";
	
	protected String eventName;
	/**
	 * Boxed so null means unset: toJSON omits the key until setTask or setSubject runs.
	 */
	private Integer taskId;
	private Integer subjectId;
	private ModelUserPresenceStatus presence;
	
	protected Appear() {
		eventName = Appear.EVENT_NAME_APPEAR;
	}
	
	public void setTask(int taskId, ModelUserPresenceStatus presence) {
		this.taskId = taskId;
		this.presence = presence;
	}
	
	public void setSubject(int subjectId) {
		this.subjectId = subjectId;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			if ( subjectId != null ) {
				json.put("subject", subjectId);
			}
			if ( taskId != null ) {
				// For task 7 the output nests as {"task":{"id":7,"status":...}}.
				JSONObject task = new JSONObject();
				task.put("id", taskId);
				// presence must be non-null once a task is set, since toString is called on it
				// here.
				task.put("status", this.presence.toString() );
				json.put("task", task);
			}	
		} 
		catch (JSONException e) {
			ZLog.printStackTrace(e);
		}
		return json;
	}

	public void setReappearance(boolean reapp) {
		if ( reapp ) {
			eventName = Appear.EVENT_NAME_REAPPEAR;
		}
		else {
			eventName = Appear.EVENT_NAME_APPEAR;
		}
	}
	
	public void setDisappearance(boolean disapp) {
		if ( disapp ) {
			eventName = Appear.EVENT_NAME_DISAPPEAR;
		}
		else {
			eventName = Appear.EVENT_NAME_APPEAR;
		}
	}
	
	public String getEventName() {
		return eventName;
	}
	
}
