package com.selrotix.model;

// this interface specifies that this model contains copy of user and it is responsible for connecting it with common instance
public interface IUserFillable
{
	/**
	 * Called with the model the held user copy should be connected to.
	 */
	public void fillUser(final ModelUser model);
}
