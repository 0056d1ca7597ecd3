/*
 * Permits every event, whatever its name or data.
 */
package com.selrotix.comet.filter;

public class FilterPermissive implements IFilter {

	@Override
	public boolean permit(String name, Object data) {
		return true;
	}
}
