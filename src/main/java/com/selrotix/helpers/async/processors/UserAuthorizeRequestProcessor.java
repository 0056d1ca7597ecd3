/*
 * Sets up the shared request processor for user authorization with only a result type,
 * UserAuthorizeWrapper; no error type is given, so the callback is IDataCallback0.
 */
package com.selrotix.helpers.async.processors;

import com.selrotix.helpers.async.IRequest;
import com.selrotix.helpers.async.cb.IDataCallback0;
import com.selrotix.helpers.async.wrappers.UserAuthorizeWrapper;

public class UserAuthorizeRequestProcessor extends RequestProcessor<UserAuthorizeWrapper, Void, Void, Void> {

	public UserAuthorizeRequestProcessor() {
		super(UserAuthorizeWrapper.class);
	}

	@Override
	public void process(IRequest request, IDataCallback0<UserAuthorizeWrapper> cb) {
		super.process(request, cb);
	}

	
	

}
