/*
 * Parses one pub-sub news message into its channel name, parsed Channel, event name and payload.
 * The message can be a JSONObject or any object whose toString gives JSON text, and the payload is
 * either an object or an array. A JSON failure or a channel-name failure is logged and rethrown as
 * SelrotixException with a string resource.
 */
package com.selrotix.comet.model.pubsub;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.tr.R;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News implements Serializable
{

	private static final long serialVersionUID = 2870878334043195515L;

	private String channelName, event;
	private Channel channel;
	private JSONObject payloadObject;
	private JSONArray payloadArray;

	public final static String EVENT_NAME = "pubsub.news";

	public News (Object arg) throws SelrotixException
	{
		try
		{
			JSONObject json = 
					(arg instanceof JSONObject) ? (JSONObject)arg : new JSONObject (arg.toString());

			channelName = json.getString("channel");
			// A channel name that does not parse becomes a SelrotixException with the
			// improper-usage message.
			channel = new Channel (channelName);
			event = json.getString("event");
			// The payload is taken as an object when possible; otherwise it must be an array, or
			// JSONException is thrown. So after a successful parse exactly one of payloadObject
			// and payloadArray is non-null.
			payloadObject = json.optJSONObject("payload");
			if (payloadObject == null)
				payloadArray = json.getJSONArray("payload");
		} 
		catch (JSONException e) 
		{
			ZLog.printStackTrace(e);
			throw new SelrotixException(R.string.exception_json);
		} catch (ParseException e) 
		{
			ZLog.printStackTrace(e);
			throw new SelrotixException (R.string.exception_improper_usage);
		}

	}


	public String getChannelName() {
		return channelName;
	}


	public Channel getChannel() {
		return channel;
	}


	public String getEvent() {
		return event;
	}


	public JSONObject getPayloadObject() {
		return payloadObject;
	}


	public JSONArray getPayloadArray() {
		return payloadArray;
	}




}
