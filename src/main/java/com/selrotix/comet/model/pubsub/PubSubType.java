package com.selrotix.comet.model.pubsub;

public enum PubSubType
{
	NOTIFY ("notify"),
	PRESENCE ("presence"),
	COUNTER ("counter");

	private String stringRep;
	private PubSubType (String s)
	{
		this.stringRep = s;
	}
	public String toString ()
	{
		return stringRep;
	}

	/**
	 * Inverse of toString. Unknown strings give null, which Channel treats as a parse error. A
	 * null argument throws.
	 */
	public static PubSubType fromString (String s)
	{
		return (s.equals(NOTIFY.toString()))?NOTIFY : 
			(s.equals(PRESENCE.toString())?PRESENCE : (s.equals(COUNTER.toString())?COUNTER:null));
	}
}
