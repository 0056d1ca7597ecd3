/*
 * Permits exactly the events the wrapped filter refuses, and refuses those it permits.
 */
package com.selrotix.comet.filter;

public class FilterNOT implements IFilter {
	
	public IFilter invFilter;
	
	public FilterNOT(IFilter invFilter) {
		this.invFilter = invFilter;
	}

	@Override
	public boolean permit(String name, Object data) {
		return !invFilter.permit(name, data);
	}
}
