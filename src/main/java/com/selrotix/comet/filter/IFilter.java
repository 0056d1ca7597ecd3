/*
 * Decides from an event's name and first argument whether a handler receives it.
 */
package com.selrotix.comet.filter;

public interface IFilter {
	
	public boolean permit(String name, Object data);

}
