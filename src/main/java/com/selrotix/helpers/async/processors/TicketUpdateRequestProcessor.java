/*
 * Sets up the shared request processor for ticket updates, producing TicketUpdateWrapper and
 * reporting failures as ApiTicketsException through a one-error callback.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.wrappers.TicketUpdateWrapper;
import com.selrotix.model.exceptions.ApiTicketsException;

public class TicketUpdateRequestProcessor extends RequestProcessor<TicketUpdateWrapper, ApiTicketsException, Void, Void> {

	public TicketUpdateRequestProcessor() {
		super(TicketUpdateWrapper.class, ApiTicketsException.class);
	}

	@Override
	public void process(IRequest request, IDataCallback1<TicketUpdateWrapper, ApiTicketsException> cb) {
		super.process(request, cb);
	}
}
