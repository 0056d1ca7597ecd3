/*
 * Names the two channel groups with their wire strings. fromString is the inverse of toString and
 * returns null for any other text, which Channel reports as a parse error.
 */
package com.selrotix.comet.model.pubsub;

public enum PubSubGroup {
	SUBJECT ("subject"),
	TASK ("task");
	
	private String stringRep;
	private PubSubGroup (String stringRep)
	{
		this.stringRep = stringRep;
	}
	public String toString ()
	{
		return stringRep;
	}
	
	public static PubSubGroup fromString (String from)
	{
		return (from.equals(SUBJECT.toString()))?SUBJECT : 
			(from.equals(TASK.toString())?TASK : null);
	}
}
