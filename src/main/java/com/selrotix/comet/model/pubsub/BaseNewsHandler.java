/*
 * Decides which incoming pub-sub news events a subclass of this handler accepts. The filter first
 * asks FilterPubSubNews and then parses the argument into News. It accepts the news only if its
 * event name is among those given at construction and its channel name is in the allowed set. Each
 * accepted News is cached under the raw argument, so getNews can return the parsed object without
 * parsing again. The allowed channels are kept as Channel objects and as a set of their names, and
 * addObject/removeObject build those channels from the handler's PubSubObject plus ids.
 */
package com.selrotix.comet.model.pubsub;

import android.util.Log;

import com.selrotix.comet.IEventHandler;
import com.selrotix.comet.filter.FilterPubSubNews;
import com.selrotix.comet.filter.IFilter;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;

import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class BaseNewsHandler implements IEventHandler
{
	public static final String LOG = "BaseNewsHandler";
	
	protected PubSubObject pso;
	private String [] eventNames;
	private IFilter filter;
	private Set <Channel> allowedChannels = new HashSet<Channel> ();
	/**
	 * Kept in step with allowedChannels by every add, remove and clear, because the filter checks
	 * only names.
	 */
	private Set <String> allowedChannelNames = new HashSet<String> ();
	/**
	 * The filter fills this with each accepted argument and getNews empties it, so an entry that
	 * is never fetched stays in the map.
	 */
	private Map <Object, News> parsedNews = new HashMap<Object, News> ();
	
	public BaseNewsHandler (PubSubObject pso, String [] eventNames)
	{
		this.pso = pso;
		this.eventNames = eventNames;
		// NewsFilter is an inner class, so it reads this handler's eventNames, allowedChannelNames
		// and parsedNews.
		filter = new NewsFilter();
	}
	
	@Override
	public IFilter getFilter() 
	{
		return filter;
	}
	
	protected void addChannel (Channel channel)
	{
		allowedChannels.add(channel);
		allowedChannelNames.add(channel.getName());
	}
	
	protected void addChannels (Collection <Channel> channels)
	{
		allowedChannels.addAll(channels);
		for (Channel channel: channels)
			allowedChannelNames.add(channel.getName());
	}
	
	protected void setChannels (Collection <Channel> channels)
	{
		clearChannels();
		addChannels(channels);
	}
	
	protected void removeChannel (Channel channel)
	{
		allowedChannels.remove(channel);
		allowedChannelNames.remove(channel.getName());
	}
	protected void clearChannels ()
	{
		allowedChannels.clear();
		allowedChannelNames.clear();
	}

	public void addObject (int ... outstandingParameters)
	{
		try 
		{
			// Example: with pso notify.task and the argument 100, the channel is named
			// notify.task.100. Passing no ids, or a second id to an object other than
			// notify.subject, raises ParseException, which is logged, and no channel is added.
			addChannel (new Channel (pso, outstandingParameters));
		} 
		catch (ParseException e) 
		{
			ZLog.printStackTrace(e);
			ZLog.e (LOG, "Should not happen");
		}
	}
	
	public void removeObject (int ... outstandingParameters)
	{
		try 
		{
			removeChannel (new Channel (pso, outstandingParameters));
		} 
		catch (ParseException e) 
		{
			ZLog.printStackTrace(e);
			ZLog.e (LOG, "Should not happen");
		}
	}
	
	
	/**
	 * Implements filtering
	 */
	public class NewsFilter implements IFilter
	{
		public static final String LOG = "NewsFilter";

		private boolean isEventOk (News news)
		{
			boolean isOk = false;
			// A linear match of the news event name against the names given at construction.
			for (int i=0;i<eventNames.length;i++)
				if (eventNames[i].equals(news.getEvent()))
					{ isOk=true; break;}
			return isOk;
		}

		protected boolean isChannelOk (News news)
		{
			return allowedChannelNames.contains(news.getChannelName());
		}
		
		@Override
		public boolean permit(String event, Object arg) 
		{
			boolean ok=false;
			// The global check runs first and is cheap. Only after it passes is the argument
			// parsed, and a failure in News parsing becomes the late reject below.
			if (!FilterPubSubNews.getInstance().permit(event, arg))
				ZLog.d (LOG,"Early reject");
			else
				try 
				{
					News news = new News (arg);
					if (!isEventOk(news))
						ZLog.d (LOG,"Rejected by event name");
					else if (!isChannelOk (news))
						ZLog.d (LOG,"Rejected by channels");
					else
					{
						// The map is keyed by the same arg the handler later passes to getNews, so
						// the lookup depends on that object's equals and hashCode.
						parsedNews.put(arg, news);
						ok = true;
						ZLog.d (LOG,"Allowed");
					}
				}
				catch (SelrotixException e)
				{
					ZLog.printStackTrace(e);
					Log.w (LOG,"Got unparseable presence");
					ZLog.d (LOG,"Late reject");
				}
			return ok;						
		}
	}

	/**
	 * Returns the News parsed for this argument and removes it, so a second call with the same
	 * argument returns null. It also returns null when the filter never accepted that argument.
	 */
	protected synchronized News getNews (Object arg)
	{
		News news = parsedNews.get(arg);
		if (news != null)
			parsedNews.remove(arg);
		return news;
	}


}
