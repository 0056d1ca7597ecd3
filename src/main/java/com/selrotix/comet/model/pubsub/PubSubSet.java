/*
 * A set of integer ids that serializes to a JSON array of its elements and is used as the id list
 * of a subscription. Duplicate ids collapse, and the array order follows the HashSet's iteration
 * order.
 */
package com.selrotix.comet.model.pubsub;

import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;

public class PubSubSet extends HashSet<Integer> implements IArrayJSonable
{
	private static final long serialVersionUID = 1363273232214820483L;
	public PubSubSet ()
	{
		super();
	}

	public PubSubSet(Collection<? extends Integer> collection) {
		super(collection);
	}

	@Override
	public JSONArray toJsonArray() 
	{
		return new JSONArray(this);
	}

}
