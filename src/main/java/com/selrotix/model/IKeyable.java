/*
 * Supplies the integer key ModelCollection uses for lookup by key.
 */
package com.selrotix.model;

public interface IKeyable
{
	public int getKey();
}
