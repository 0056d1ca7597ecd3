/*
 * Permits an event if any child filter permits it, stopping at the first match. With no children
 * it permits everything.
 */
package com.selrotix.comet.filter;

public class FilterOR implements IFilter {

	public IFilter[] filters;
	
	public FilterOR(IFilter...filters) {
		this.filters = filters;
	}

	@Override
	public boolean permit(String name, Object data) {
		if (filters.length == 0) return true;
		for (int i = 0; i < filters.length; i++) {
			if (filters[i].permit(name, data)) return true;
		}
		return false;
	}
}
