/*
 * Holds the avatar, nick and status views of one user row, looked up once from the row passed to
 * the constructor, plus the row itself as the click target. The status view has only a private
 * setter, so only the constructor can set it.
 */
package com.selrotix.ui.listhelpers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrotix.tr.R;
import com.selrotix.ui.AvatarView;

public class OtherProfileViewHolder {
	private AvatarView avatar;
	private TextView nick;
	private ImageView status;
	private View root;
	
	public OtherProfileViewHolder(View root){
		setAvatar((AvatarView) root.findViewById(R.id.userAvatar));
		setNick((TextView) root.findViewById(R.id.userNick));
		setStatus((ImageView) root.findViewById(R.id.userStatus));
		this.root = root;
	}
	
	private void setStatus(ImageView statusView) {
		this.status = statusView;
	}

	public ImageView getStatus() {
		return status;
	}

	public TextView getNick() {
		return nick;
	}
	public void setNick(TextView nick) {
		this.nick = nick;
	}
	public AvatarView getAvatar() {
		return avatar;
	}
	public void setAvatar(AvatarView avatar) {
		this.avatar = avatar;
	}

	public View getRoot() {
		return root;
	}

	public void setRoot(View root) {
		this.root = root;
	}
}
