/*
 * Pairs an avatar view with the URL whose image is to be loaded into it.
 */
package com.selrotix.helpers;

import com.selrotix.ui.AvatarView;

public class AvatarViewUrlPair {
	private AvatarView avatarView;
	private String url;
	
	public AvatarViewUrlPair(AvatarView avatarView, String url) {
		this.avatarView = avatarView;
		this.url = url;
	}
	
	public AvatarView getAvatarView() {
		return avatarView;
	}
	
	public String getUrl() {
		return url;
	}
}
