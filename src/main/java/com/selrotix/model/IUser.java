/*
 * Full user view adding ranks, rank text, rank color and gender, plus a shared BUNDLE_KEY
 * constant.
 */
package com.selrotix.model;

import java.io.Serializable;
import java.util.List;

public interface IUser extends IBasicUser, Serializable
{
	String BUNDLE_KEY = "com.selrotix.account.ZadaneUser";

	public List<String> getRanks();

	public String getRanksText();

	public String getRankColor();

	public ModelUser.UserGender getGender();
}
