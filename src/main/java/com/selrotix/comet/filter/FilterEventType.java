/*
 * Permits events whose name equals the given type exactly; the data is ignored.
 */
package com.selrotix.comet.filter;

public class FilterEventType implements IFilter {

	public String eventType;
	
	public FilterEventType(String eventType) {
		this.eventType = eventType;
	}
	
	@Override
	public boolean permit(String name, Object data) {
		return name.equals(eventType);
	}
}
