/*
 * Parses one answer record, including its attachments, and resolves the answering user through
 * UserDataProvider, either from a plain user_id or from an embedded responder object. Any missing
 * required key is reported as JSONException.
 */
package com.selrotix.model;

import com.selrotix.helpers.TimeHelper;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelResponse implements Serializable {

	public static final String LOG = "ZadaneResponse";
	private static final long serialVersionUID = 2076965888098672010L;
	private int id;
	private String content;
	private Date created;
	private ModelUser answerer;
	private int thanks;
	private int taskId;
	private ModelAttachmentCollection attachments;
	
	public ModelResponse(Object jsonObject) throws JSONException {
		JSONObject json;
		final UserDataProvider udp = UserDataProvider.getInstance();
		// Parsing JSONObject
		if (!(jsonObject instanceof JSONObject)) {
			json = new JSONObject(jsonObject.toString());	
		} else {
			json = (JSONObject) jsonObject;
		}
		
		id = json.getInt("id");
		content = json.getString("content");
		created = TimeHelper.dateFromString(json.getString("created"));
		taskId = json.getInt("task_id");
		// An absent thanks count defaults to 0. The keys id, content, created, task_id and
		// attachments are all required.
		thanks =  json.has("thanks") ? json.getInt("thanks") : 0;
		attachments = new ModelAttachmentCollection(json.getJSONArray("attachments"));
		
		// Responder is given either as a user ID or as a whole responder{...} object.
		if (json.has("user_id")) {
			// When both user_id and responder are present, user_id wins and the embedded object is
			// ignored.
			answerer = udp.getUser(json.getInt("user_id"));
		} else if (json.has("responder")) {
			final JSONObject responder = json.getJSONObject("responder");
			// The provider is updated first so that the lookup by id that follows returns this
			// responder.
			udp.updateWithUser(responder);
			answerer = udp.getUser(responder.getInt("id"));
		} else {
			// Surfaces as JSONException, not SelrotixException.
			throw new JSONException("No responder information supplied");
		}
	}
	
	public int getId() {
		return id;
	}
	
	public String getContent() {
		return content;
	}
	
	public Date getCreated() {
		return created;
	}
	
	public ModelUser getAnswerer() {
		return answerer;
	}
	
	public int getTaskId() {
		return taskId;
	}
	
	public ModelAttachmentCollection getAttachments() {
		return attachments;
	}
	
}
