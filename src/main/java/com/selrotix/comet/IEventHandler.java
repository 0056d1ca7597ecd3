package com.selrotix.comet;

import com.selrotix.comet.filter.IFilter;

/**
 * All event handlers ought to implement this interface
 * if they are to be registered in CometClient
 *
 */
public interface IEventHandler {
	/**
	 * Called only for events the filter permits. data is the event's first argument.
	 */
	void handleEvent(String event, Object data);
	IFilter getFilter();
}
