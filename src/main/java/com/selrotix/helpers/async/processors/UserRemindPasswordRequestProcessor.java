/*
 * Sets up the shared request processor for password reminders, producing UserRemindPasswordWrapper
 * and reporting failures as ApiForgotException through a one-error callback; process forwards to
 * the parent unchanged.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.wrappers.UserRemindPasswordWrapper;
import com.selrotix.model.exceptions.ApiForgotException;

public class UserRemindPasswordRequestProcessor extends RequestProcessor<UserRemindPasswordWrapper, ApiForgotException, Void, Void> {

	public UserRemindPasswordRequestProcessor() {
		super(UserRemindPasswordWrapper.class, ApiForgotException.class);
	}

	@Override
	public void process(IRequest request, IDataCallback1<UserRemindPasswordWrapper, ApiForgotException> cb) {
		super.process(request, cb);
	}
}
