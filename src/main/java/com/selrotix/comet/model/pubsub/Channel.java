/*
 * Identifies a pub-sub channel by its dotted name, type.group followed by one or two ids, and
 * holds the parts parsed from it. One constructor parses a name string, and the other two build
 * the name from a PubSubObject plus ids. Both paths pass the ids through
 * handleOutstandingParameter. Position 2 becomes taskId or subjectId depending on the group, and
 * position 3 is allowed only for notify.subject, where it becomes gradeId. Equality and hash codes
 * use the name alone, so channels in sets match by name.
 */
package com.selrotix.comet.model.pubsub;

import java.text.ParseException;
import java.util.StringTokenizer;

public class Channel 
{
	private String name;
	private Integer gradeId;
	private Integer subjectId; 
	private Integer taskId;
	private PubSubObject object;
	private PubSubType type;
	private PubSubGroup group;

	/**
	 * Parses channel, like notify.task.100 
	 * @param name Channel name
	 */
	public Channel (String name) throws ParseException
	{
		this.name=name;
		// Example: "notify.subject.5.7" gives NOTIFY, SUBJECT, subjectId 5 and gradeId 7.
		// "counter.task.100.2" throws at the fourth token, and a fifth token always throws through
		// the default case.
		StringTokenizer tok = new StringTokenizer (name,".");
		int i=0;
		while (tok.hasMoreTokens())
		{
			String tmp = tok.nextToken();

			switch (i)
			{
			case 0:
			{
				type = PubSubType.fromString(tmp);
				if (type == null)
					throw new ParseException ("Null type",i);
				break;
			}
			case 1:
			{
				group = PubSubGroup.fromString(tmp);
				if (group == null)
					throw new ParseException ("Null group",i);
				break;
			}
			case 2:
			case 3:
			{
				handleOutstandingParameter(i, tmp);
				break;
			}
			default: throw new ParseException ("Too many parameters",i);

			}
			i++;
		}
		// A name with only one token, or none, leaves group or type null here without an
		// exception.
		object = new PubSubObject (type, group);
	}



	/**
	 * Syntax sugar constructor
	 * @param object PubSubObject to watch
	 * @param outstandingParameters Ids following the object in the channel name
	 */
	public Channel (PubSubObject object, String ... outstandingParameters) throws ParseException
	{

		this.object = object;
		this.type = object.getType();
		this.group = object.getGroup();

		//If no parameters given - throw exception
		if (outstandingParameters.length == 0)
			throw new ParseException ("Too few parameters",0);
		StringBuilder bui = new StringBuilder(object.toString());
		for (int i=0;i<outstandingParameters.length;i++)
		{
			// Ids start at position 2 because positions 0 and 1 are the type and group already
			// written by object.toString().
			handleOutstandingParameter(i+2, outstandingParameters[i]);
			bui.append('.');
			bui.append(outstandingParameters[i]);
		}
		name = bui.toString();
	}


	/**
	 * Syntax sugar constructor
	 * @param object PubSubObject to watch
	 * @param outstandingParameters Ids following the object in the channel name
	 */
	public Channel (PubSubObject object, int ... outstandingParameters) throws ParseException
	{

		this.object = object;
		this.type = object.getType();
		this.group = object.getGroup();

		//If no parameters given - throw exception
		if (outstandingParameters.length == 0)
			throw new ParseException ("Too few parameters",0);
		StringBuilder bui = new StringBuilder(object.toString());
		for (int i=0;i<outstandingParameters.length;i++)
		{
			handleOutstandingParameter(i+2, outstandingParameters[i]);
			bui.append('.');
			bui.append(outstandingParameters[i]);
		}
		name = bui.toString();
	}

	private void handleOutstandingParameter (int position, String param) throws ParseException
	{
		switch (position)
		{

		case 2:
		{
			// A non-numeric id makes Integer.valueOf throw NumberFormatException, which is not
			// turned into a ParseException.
			if (group == PubSubGroup.TASK)
				taskId = Integer.valueOf(param);
			else if (group == PubSubGroup.SUBJECT)
				subjectId = Integer.valueOf (param);
			break;
		}
		case 3:
		{
			if ((type == PubSubType.NOTIFY) && (group == PubSubGroup.SUBJECT))
				gradeId = Integer.valueOf(param);
			else
				throw new ParseException ("Too many parameters", position);
			break;
		}
		}
	}
	
	/**
	 * Mirrors the String overload, with the same placement rules but no number parsing.
	 */
	private void handleOutstandingParameter (int position, int param) throws ParseException
	{
		switch (position)
		{

		case 2:
		{
			if (group == PubSubGroup.TASK)
				taskId = param;
			else if (group == PubSubGroup.SUBJECT)
				subjectId =  param;
			break;
		}
		case 3:
		{
			if ((type == PubSubType.NOTIFY) && (group == PubSubGroup.SUBJECT))
				gradeId = param;
			else
				throw new ParseException ("Too many parameters", position);
			break;
		}
		}
	}

	public PubSubType getType ()
	{ return type;}

	public PubSubGroup getGroup()
	{ return group;}

	public PubSubObject getObject ()
	{return object;}



	public String getName()
	{
		return name;
	}

	public Integer getGradeId() {
		return gradeId;
	}



	public Integer getSubjectId() {
		return subjectId;
	}



	public Integer getTaskId() {
		return taskId;
	}




	@Override
	public boolean equals (Object o)
	{
		// Equal when the names match, whichever constructor built the channel. For example, new
		// Channel("notify.task.100") equals the channel built from notify.task and the id 100.
		Channel c = (Channel)o;
		return name.equals(c.getName());
	}

	@Override
	public int hashCode ()
	{
		return name.hashCode();
	}
}
