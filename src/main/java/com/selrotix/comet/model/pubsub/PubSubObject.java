package com.selrotix.comet.model.pubsub;

import android.util.Pair;

/**
 * This corresponds type and subtype of observable pubsub entity, like "subject" or
 * "task" paired either to "notify", "presence" or "counter".<br/>
 * 
 *
 */
public class PubSubObject extends Pair<PubSubType, PubSubGroup>
{
	
	public PubSubObject(PubSubType type, PubSubGroup group) 
	{
		super(type, group);
	}
	public PubSubType getType ()
		{return first;}
	public PubSubGroup getGroup ()
		{return second;}
	/**
	 * Renders as "type.group", e.g. "presence.task". This is the channel name prefix and the key
	 * in subscribe JSON.
	 */
	public String toString ()
	{
		return getType().toString()+"."+getGroup().toString();
	}
}
