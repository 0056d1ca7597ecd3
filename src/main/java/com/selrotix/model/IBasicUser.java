/*
 * Minimal serializable user view: id, nick and avatar.
 */
package com.selrotix.model;

import java.io.Serializable;

public interface IBasicUser extends Serializable
{
	public int getId();

	public String getNick();

	public String getAvatar();
}
