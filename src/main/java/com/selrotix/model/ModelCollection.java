/*
 * Turns a JSON array into a list of objects of a given class by calling, through reflection, its
 * public constructor that takes a JSONObject, a JSONArray or an Object. Elements implementing
 * IKeyable also go into a map from key to object, so getByKey and getKeyed can find them beside
 * normal list access. Reflection failures are logged and end the loop, leaving the elements built
 * so far; JSONException from parsing the array reaches the caller.
 */
package com.selrotix.model;

import android.util.Log;

import com.selrotix.helpers.ZLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelCollection<T> extends ArrayList<T>
{
	public static final String LOG = "ModellCollection<T>";

	private static final long serialVersionUID = -6299673428433324439L;

	/**
	 * Element class, read by toString.
	 */
	private Class<?> clazz;

	/**
	 * Map integer key -> object
	 */
	private Map<Integer, T> keyed = new HashMap<Integer, T>();

	/**
	 * This is just for implementation purpose, NOT FOR USAGE.
	 */
	protected ModelCollection()
	{
	}

	@SuppressWarnings("unchecked")
	public ModelCollection(final Object jsonArray, final Class<?> clazz) throws JSONException
	{
		this.clazz = clazz;

		try
		{
			final JSONArray store;
			if (!(jsonArray instanceof JSONArray))
			{
				store = new JSONArray(jsonArray.toString());
			}
			else
			{
				store = (JSONArray) jsonArray;
			}

			for (int i = 0; i < store.length(); i++)
			{
				// searching for constructor: JSONObject, then JSONArray, then Object
				Constructor<T> c;
				try
				{
					// The lookup repeats for every element and takes the first match in this
					// order. A class with only an Object constructor receives the raw element,
					// which may be a JSONObject, a JSONArray, a string or a number.
					c = (Constructor<T>) clazz.getConstructor(JSONObject.class);
				}
				catch (final NoSuchMethodException e)
				{
					try
					{
						c = (Constructor<T>) clazz.getConstructor(JSONArray.class);
					}
					catch (final NoSuchMethodException ignored)
					{
						// unknown constructor but exists, will try this one but error may occur
						c = (Constructor<T>) clazz.getConstructor(Object.class);
					}
				}
				final T obj = c.newInstance(store.get(i));
				if (obj instanceof IKeyable)
				{
					// A duplicate key replaces the earlier map entry, while both objects stay in
					// the list: keys 5 and 5 give size 2 but one map entry.
					keyed.put(((IKeyable) obj).getKey(), obj);
				}
				add(obj);
			}
		}
		catch (final SecurityException e)
		{
			ZLog.printStackTrace(e);
		}
		catch (final NoSuchMethodException e)
		{
			Log.v("ZadaneContainer", "Unable to find Object constructor in class: " + clazz.getName());
			ZLog.printStackTrace(e);
		}
		catch (final IllegalArgumentException e)
		{
			ZLog.printStackTrace(e);
		}
		catch (final InstantiationException e)
		{
			ZLog.printStackTrace(e);
		}
		catch (final IllegalAccessException e)
		{
			ZLog.printStackTrace(e);
		}
		catch (final InvocationTargetException e)
		{
			ZLog.printStackTrace(e);
		}
	}

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer(new Formatter().format("Type: %s, size: %s, elems: ", clazz.getSimpleName(), size()).toString());
		for (final T o : this)
		{
			sb.append(o.toString());
			sb.append(", ");
		}
		return sb.toString();
	}

	public Map<Integer, T> getKeyed()
	{
		return keyed;
	}

	public T getByKey(final int key)
	{
		return keyed.get(key);
	}
}
