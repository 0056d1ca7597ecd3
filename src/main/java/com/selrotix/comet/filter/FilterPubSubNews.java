/*
 * Shared instance, created lazily, with a private constructor, so callers use getInstance.
 * Matching compares only the event name and ignores the data.
 */
package com.selrotix.comet.filter;

/**
 * Permits "pubsub.news" events.
 *
 */
public class FilterPubSubNews implements IFilter {

	private static FilterPubSubNews instance = null;
	
	@Override
	public boolean permit(String name, Object data) {
		return name.equals("pubsub.news");
	}
	
	public static FilterPubSubNews getInstance() {
		if (instance == null) instance = new FilterPubSubNews();
		return instance;
	}
	
	private FilterPubSubNews() {
		
	}
}
