/*
 * Sets up the shared request processor for expired tickets, producing TicketExpiredWrapper and
 * reporting failures as ApiTicketsException, the error type shared with the answer and update
 * processors.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.wrappers.TicketExpiredWrapper;
import com.selrotix.model.exceptions.ApiTicketsException;

public class TicketExpiredRequestProcessor extends RequestProcessor<TicketExpiredWrapper, ApiTicketsException, Void, Void> {

	public TicketExpiredRequestProcessor() {
		super(TicketExpiredWrapper.class, ApiTicketsException.class);
	}

	@Override
	public void process(IRequest request, IDataCallback1<TicketExpiredWrapper, ApiTicketsException> cb) {
		super.process(request, cb);
	}
	

}
