/*
 * Names the three channel types with their wire strings. fromString maps "notify", "presence" or
 * "counter" back to the constant and returns null for any other text.
 */
package com.selrotix.comet.model.pubsub;

public enum PubSubType
{
	NOTIFY ("notify"),
	PRESENCE ("presence"),
	COUNTER ("counter");

	private String stringRep;
	private PubSubType (String stringRep)
	{
		this.stringRep = stringRep;
	}
	public String toString ()
	{
		return stringRep;
	}

	public static PubSubType fromString (String from)
	{
		return (from.equals(NOTIFY.toString()))?NOTIFY : 
			(from.equals(PRESENCE.toString())?PRESENCE : (from.equals(COUNTER.toString())?COUNTER:null));
	}
}
