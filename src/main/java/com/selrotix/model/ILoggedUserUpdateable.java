/*
 * Callback for objects that take the logged user's ModelUserDetailed.
 */
package com.selrotix.model;

public interface ILoggedUserUpdateable
{
	public void updateUserData(final ModelUserDetailed loggedUser);
}
