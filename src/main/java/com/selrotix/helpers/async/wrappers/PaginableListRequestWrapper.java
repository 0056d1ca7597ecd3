/*
 * Turns a paged list response into typed lists, plus optional user details and a data hash. The
 * constructor first passes any "users_data" array to UserDataProvider, then scans the keys of the
 * "data" object. Each key that names a CLASSES constant is built into a ListOfObjects by calling
 * the matching model class's constructor once per item. Callers get the decoded lists through
 * getList, and read the paging parameters of the request they sent through getListName and
 * getLastId.
 */
package com.selrotix.helpers.async.wrappers;

import com.selrotix.helpers.async.DataResponse;
import com.selrotix.model.ModelNotification;
import com.selrotix.model.ModelSearchResult;
import com.selrotix.model.ModelTask;
import com.selrotix.model.ModelUser;
import com.selrotix.model.ModelUserDetailed;
import com.selrotix.model.ModelUserFacebook;
import com.selrotix.model.UserDataProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaginableListRequestWrapper extends GenericSuccessWrapper
{
	public static final String LOG = "PaginableListRequestWrapper";
	
	/**
	 * Maps each list key in the response to the model class its items are built from; several keys
	 * share one class, such as the four that give ModelUser.
	 */
	public enum CLASSES
	{
		TASKS("tasks", ModelTask.class), 
		RESPONSES("responses", ModelTask.class), 
		BUDDIES("buddies", ModelUser.class), 
		OFFLINE("offline", ModelUser.class), 
		ONLINE("online", ModelUser.class), 
		INVITATIONS("invitations", ModelUser.class), 
		FB_INVITATIONS("fb_invitations", ModelUserFacebook.class), 
		NOTIFICATIONS("notifications", ModelNotification.class), 
		RESULTS("results", ModelSearchResult.class); 
		
		private String name;
		private Class<?> clazz;
		
		private CLASSES(String name, Class<?> clazz)
		{
			this.name = name;
			this.clazz = clazz;
		}
		
		public String getDescription()
		{
			return name;
		}
		
		public Class<?> getClazz()
		{
			return clazz;
		}

		/**
		 * Scans the constants in declaration order and compares ignoring case, so "TASKS" and
		 * "tasks" both give TASKS; any other key, or null, gives null.
		 */
		public static CLASSES fromString(String description)
		{
			for (int i = 0; i < CLASSES.values().length; i++)
			{
				if(CLASSES.values()[i].getDescription().equalsIgnoreCase(description)) 
				{
					return CLASSES.values()[i];
				}
			}
			return null;
		}
	}
	
	private ModelUserDetailed userTab = null;
	private String dataHash = null;
	private JSONObject json;
	
	/**
	 * Holds only lists that were present, not null and built without error; a list whose items
	 * fail to build is left out.
	 */
	private Map<CLASSES, ListOfObjects> decodedLists;
	
	public PaginableListRequestWrapper(DataResponse response) throws ImpossibleConstructionException, JSONException
	{
		super(response);
		this.json = response.getJsonResponse();
		
		// update usersData
		if(!json.isNull("users_data"))
		{
			UserDataProvider.updateAndGetInstance(json.getJSONArray("users_data"));
		}
		
		// DECODE IT!
		this.decodedLists = new HashMap<CLASSES, ListOfObjects>();
		// "data" is required: if it is missing or not an object, getJSONObject throws
		// JSONException out of the constructor.
		JSONObject data = json.getJSONObject("data");
		
		// user-me tab
		if(data.has("user"))
		{
			JSONObject user = data.getJSONObject("user");
			userTab = new ModelUserDetailed(user);
		}	
		
		// buddies hash
		if(!data.isNull("data_hash"))
		{
			dataHash = data.getString("data_hash");
		}
		
		// lists
		JSONArray names = data.names();
		// Only keys naming a CLASSES value become lists; "user", "data_hash" and any others are
		// skipped. An empty "data" has no names at all.
		for(int i = 0; names != null && i < names.length(); i++)
		{
			CLASSES classes = CLASSES.fromString(names.getString(i));
			if(classes != null)
			{
				try
				{
					// Every model class listed in CLASSES needs a public constructor taking
					// exactly one Object, because getConstructor matches parameter types exactly;
					// if it has none, the exception is printed and that list is skipped.
					Constructor<?> constructor = classes.getClazz().getConstructor(Object.class);
					if(!data.isNull(classes.getDescription()))
					{
						JSONObject object = data.getJSONObject(classes.getDescription());
						JSONArray items = object.getJSONArray("items");
						
						// A missing or null "last_id" becomes 0. For example,
						// {"last_id":42,"items":[a,b]} under "tasks" gives a ListOfObjects named
						// "tasks" with lastId 42 and two ModelTask items.
						int actLastId = (object.isNull("last_id"))?(0):(object.getInt("last_id"));
						ListOfObjects lista = new ListOfObjects(classes.getDescription(), actLastId);
						
						Vector<Object> itemsList = new Vector<Object>();
						for(int j = 0; j < items.length(); j++)
						{
							Object obj = items.get(j);
							itemsList.add(constructor.newInstance(obj));
						}
						// The list is stored only after every item is built, so an exception from
						// any item drops the whole list rather than keeping part of it.
						lista.setItems(itemsList);
						this.decodedLists.put(classes, lista);
					}
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}	
			}
		}
	}
	
	public String getListName()
	{
		// Reads from the request's POST parameters, not from the response; null when no "list"
		// parameter was sent.
		return getRequest().getPostParamsMap().containsKey("list")?getRequest().getPostParamsMap().get("list").toString():null;
	}
	
	public Integer getLastId()
	{
		// Returns null when no "last_id" parameter was sent; a value that is not an integer makes
		// Integer.valueOf throw NumberFormatException.
		return getRequest().getPostParamsMap().containsKey("last_id")?Integer.valueOf(getRequest().getPostParamsMap().get("last_id").toString()):null;
	}
	
	public boolean isFirstRequest()
	{
		return getLastId() == null;
	}
	
	/**
	 * items stays null until setItems is called, so isEmpty and toString would fail before then;
	 * the constructor of the outer class always sets items before storing a list.
	 */
	public class ListOfObjects
	{	private String name;
		private int lastId;
		private Vector<Object> items;
		
		public ListOfObjects(String name, int lastId)
		{
			this.name = name;
			this.lastId = lastId;
		}

		public int getLastId()
		{
			return lastId;
		}

		public String getName()
		{
			return name;
		}
		
		public Vector<Object> getItems()
		{
			return items;
		}

		public void setItems(Vector<Object> items)
		{
			this.items = items;
		}

		public boolean isEmpty()
		{
			return items.isEmpty();
		}
		@Override
		public String toString()
		{
			return getClass().toString() + ": [lastId:" + lastId + "; name:" + name + "; items:" + items.toString() + "]";
		}
	}
	
	public JSONObject getJsonResponse()
	{
		return json;
	}

	public ListOfObjects getList(CLASSES key)
	{
		// Returns null for a key that was absent, was null or failed to decode.
		return decodedLists.containsKey(key)?decodedLists.get(key):null;
	}

	public String getDataHash()
	{
		return dataHash;
	}

	public ModelUserDetailed getUserTab()
	{
		return userTab;
	}

	@Override
	public String toString()
	{
		return getClass().toString() + ": [userTab:" + userTab + "; buddiesHash:" + dataHash + "; decodedLists:" + decodedLists +"]";
	}
}
