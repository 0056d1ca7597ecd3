/*
 * Sets up the shared request processor for user registration, producing UserRegisterWrapper and
 * reporting failures as ApiAccountException through a one-error callback; process forwards to the
 * parent.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.wrappers.UserRegisterWrapper;
import com.selrotix.model.exceptions.ApiAccountException;

public class UserRegisterRequestProcessor extends RequestProcessor<UserRegisterWrapper, ApiAccountException, Void, Void> {

	public UserRegisterRequestProcessor() {
		super(UserRegisterWrapper.class, ApiAccountException.class);
	}

	@Override
	public void process(IRequest request, IDataCallback1<UserRegisterWrapper, ApiAccountException> cb) {
		super.process(request, cb);
	}

	
	

}
