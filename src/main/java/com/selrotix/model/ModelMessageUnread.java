/*
 * Summarizes one conversation for unread messages: a sender id, the matching online-user entry,
 * and the last message's text and time. It can be built from values, from JSON, or from a
 * ChatConversation with one of its ChatMessage objects; the JSON and chat constructors look up
 * sender in UserDataProvider's online users. Equality compares only sender ids, and direction
 * stays null until setMyId is called.
 */
package com.selrotix.model;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.TimeHelper;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.chats.ChatConversation;
import com.selrotix.model.chats.ChatMessage;
import com.selrotix.model.user.ModelUserConnectionStatus;
import com.selrotix.tr.R;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelMessageUnread implements Serializable
{
	public static final String LOG = "ModelMessageUnread";

	private static final long serialVersionUID = 3830101717148699827L;

	public static enum Direction
	{
		FROM_ME, TO_ME
	}

	private int senderId;
	private ModelUserOnline sender;
	private String lastContent;
	private Date lastMsgTime;
	private Direction direction;

	/**
	 * Sets no sender, so getSender returns null for objects built this way.
	 */
	public ModelMessageUnread(final int senderId, final String lastContent, final Date lastMsgTime)
	{
		this.senderId = senderId;
		this.lastContent = lastContent;
		this.lastMsgTime = lastMsgTime;
	}

	/**
	 * Accepts a JSONObject or its text. id, last_content and last_msg_time are required. Any
	 * JSONException is logged together with the input and rethrown as SelrotixException.
	 */
	public ModelMessageUnread(final Object json) throws SelrotixException
	{
		JSONObject jObj = null;
		try
		{
			if (!(json instanceof JSONObject))
			{
				jObj = new JSONObject(json.toString());
			}
			else
			{
				jObj = (JSONObject) json;
			}
			senderId = jObj.getInt("id");
			sender = UserDataProvider.getInstance().getOnlineUsersModel().getOnlineUser(senderId);
			lastContent = jObj.getString("last_content");
			lastMsgTime = TimeHelper.dateFromString(jObj.getString("last_msg_time"));
		}
		catch (final JSONException e)
		{
			// for debug purpose to have object state
			ZLog.printStackTrace(e);
			// If the text itself failed to parse, jObj is still null, so toString(2) throws, that
			// exception is ignored, and the log shows this placeholder.
			String jsonReadable = "<json could not be shown>";
			try
			{
				jsonReadable = jObj.toString(2);
			}
			catch (final Exception ignored)
			{
				// do nothing, leave readable json
			}
			ZLog.d(LOG, "json causing exception: " + jsonReadable);
			throw new SelrotixException(R.string.exception_json);
		}
	}

	public ModelMessageUnread(final ChatConversation conversation, final ChatMessage msg)
	{
		senderId = conversation.getUserId();
		sender = UserDataProvider.getInstance().getOnlineUsersModel().getOnlineUser(senderId);
		lastContent = msg.getBody();
		lastMsgTime = msg.getCreated();
	}

	@Override
	public boolean equals(final Object o)
	{
		// Two summaries with the same sender id are equal whatever their content or time; for
		// example, two for sender 7 with different last messages are equal.
		return o instanceof ModelMessageUnread && getSenderId() == ((ModelMessageUnread) o).getSenderId();
	}

	public void setSenderConnectionStatus(final ModelUserConnectionStatus status)
	{
		sender.setUserConnectionStatus(status);
	}

	public int getSenderId()
	{
		return senderId;
	}

	public void setSenderId(final int senderId)
	{
		this.senderId = senderId;
	}

	public String getLastContent()
	{
		return lastContent;
	}

	public void setLastContent(final String lastContent)
	{
		this.lastContent = lastContent;
	}

	public Date getLastMsgTime()
	{
		return lastMsgTime;
	}

	public void setLastMsgTime(final Date lastMsgTime)
	{
		this.lastMsgTime = lastMsgTime;
	}

	public ModelUserOnline getSender()
	{
		return sender;
	}

	public Direction getDirection()
	{
		return direction;
	}

	public void setMyId(final int id)
	{
		// Example: with senderId 7, setMyId(7) gives FROM_ME and setMyId(3) gives TO_ME.
		if (id == senderId)
			direction = Direction.FROM_ME;
		else
			direction = Direction.TO_ME;
	}
}
