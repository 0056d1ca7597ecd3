/*
 * Keeps the child views of one notification row so that binding does not repeat findViewById each
 * time the row is reused. The view constructor looks up all six children and keeps the row itself
 * as root. The no-argument constructor leaves every field null until the setters fill them.
 */
package com.selrotix.ui.listhelpers;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrotix.tr.R;
import com.selrotix.ui.AvatarView;

public class NotificationViewHolder {
	private AvatarView avatar;
	private TextView text;
	private TextView created;
	private TextView warn;
	private Button   moreButton;
	private ImageView type;
	private View     root;
	
	/**
	 * The ids must exist in the inflated layout, because findViewById returns null for a missing
	 * id and fillHolderWithNotification writes to every field without a check.
	 */
	public NotificationViewHolder(View viewRoot) {
		setAvatar((AvatarView) viewRoot.findViewById(R.id.avatarView));
		setText((TextView) viewRoot.findViewById(R.id.text));
		setCreated((TextView) viewRoot.findViewById(R.id.created));
		setMoreButton((Button) viewRoot.findViewById(R.id.moreBtn));
		setWarn((TextView) viewRoot.findViewById(R.id.warn));
		setType((ImageView) viewRoot.findViewById(R.id.imageType));
		// The root is the view that receives the row click listener.
		this.root = viewRoot;
	}

	public NotificationViewHolder() { }
	
	public AvatarView getAvatar() {
		return avatar;
	}
	public void setAvatar(AvatarView avatar) {
		this.avatar = avatar;
	}
	public TextView getText() {
		return text;
	}
	public void setText(TextView text) {
		this.text = text;
	}
	public TextView getCreated() {
		return created;
	}
	public void setCreated(TextView created) {
		this.created = created;
	}
	public TextView getWarn() {
		return warn;
	}
	public void setWarn(TextView warn) {
		this.warn = warn;
	}
	public Button getMoreButton() {
		return moreButton;
	}
	public void setMoreButton(Button moreButton) {
		this.moreButton = moreButton;
	}
	public ImageView getType() {
		return type;
	}
	public void setType(ImageView type) {
		this.type = type;
	}
	public void setRoot(View notificationBlock) {
		this.root = notificationBlock;
	}
	public View getRoot() {
		return root;
	}
}
