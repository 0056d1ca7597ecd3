/*
 * Base for handlers that hold the filter deciding which incoming events reach them. The string
 * constructor matches one exact event name.
 */
package com.selrotix.comet;

import com.selrotix.comet.filter.FilterEventType;
import com.selrotix.comet.filter.IFilter;

public abstract class BaseEventHandler implements IEventHandler {
	protected IFilter filter;
	
	public BaseEventHandler(IFilter filter) {
		this.filter = filter;
	}
	
	public BaseEventHandler(String eventName) {
		this.filter = new FilterEventType(eventName);
	}
	
	public IFilter getFilter() {
		return this.filter;
	}
}
