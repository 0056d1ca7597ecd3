package com.selrotix.comet.model.pubsub;

public enum PubSubGroup {
	SUBJECT ("subject"),
	TASK ("task");
	
	private String stringRep;
	private PubSubGroup (String s)
	{
		this.stringRep = s;
	}
	public String toString ()
	{
		return stringRep;
	}
	
	/**
	 * Inverse of toString. Unknown strings give null, and a null argument throws.
	 */
	public static PubSubGroup fromString (String s)
	{
		return (s.equals(SUBJECT.toString()))?SUBJECT : 
			(s.equals(TASK.toString())?TASK : null);
	}
}
