/*
 * Sets up the shared request processor for ticket answers, producing TicketAnswerWrapper and
 * reporting failures as ApiTicketsException through a one-error callback.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.wrappers.TicketAnswerWrapper;
import com.selrotix.model.exceptions.ApiTicketsException;

public class TicketAnswerRequestProcessor extends RequestProcessor<TicketAnswerWrapper, ApiTicketsException, Void, Void>{

	public TicketAnswerRequestProcessor() {
		super(TicketAnswerWrapper.class, ApiTicketsException.class);
	}

	@Override
	public void process(IRequest request, IDataCallback1<TicketAnswerWrapper, ApiTicketsException> cb) {
		super.process(request, cb);
	}

}
