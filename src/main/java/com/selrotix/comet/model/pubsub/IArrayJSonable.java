package com.selrotix.comet.model.pubsub;

import org.json.JSONArray;

/**
 * Id containers that Subscribe writes out as one JSON array per pubsub object.
 */
public interface IArrayJSonable 
{
	/**
	 * @return JSON Array of the elements inside of this container class
	 */
	public JSONArray toJsonArray ();
	
}
