/*
 * Permits an event only if every child filter permits it, stopping at the first refusal. With no
 * children it refuses everything.
 */
package com.selrotix.comet.filter;

public class FilterAND implements IFilter {

	public IFilter[] filters;
	
	public FilterAND(IFilter...filters) {
		this.filters = filters;
	}

	@Override
	public boolean permit(String name, Object data) {
		if (filters.length == 0) return false;
		for (int i = 0; i < filters.length; i++) {
			if (!filters[i].permit(name, data)) return false;
		}
		return true;
	}
}
