/*
 * A basic user that also exposes its presence status.
 */
package com.selrotix.model;

import com.selrotix.model.user.ModelUserPresenceStatus;

public interface IPresentUser extends IBasicUser
{
	public ModelUserPresenceStatus getPresence();
}
