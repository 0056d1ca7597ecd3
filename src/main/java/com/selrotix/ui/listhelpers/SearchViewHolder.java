/*
 * Holds the views of one search-result row built from the stream task layout. It has no
 * constructor logic: SearchViewFiller fills every field through the setters when it inflates a new
 * row, and reads them back when the row is reused.
 */
package com.selrotix.ui.listhelpers;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrotix.ui.AvatarView;
import com.selrotix.ui.TimeTextView;

public class SearchViewHolder {
	private TextView nick;
	/**
	 * A TimeTextView rather than a plain TextView, so the filler can also pass it the creation
	 * time through setCreatedTime.
	 */
	private TimeTextView created;
	private TextView content;
	private AvatarView avatar;
	private TextView points;
	private TextView subject;
	private TextView users;
	private RelativeLayout taskListElem;
	
	public RelativeLayout getTaskListElem() {
		return taskListElem;
	}
	public void setTaskListElem(RelativeLayout taskListElem) {
		this.taskListElem = taskListElem;
	}
	public TextView getNick() {
		return nick;
	}
	public void setNick(TextView nick) {
		this.nick = nick;
	}
	public TimeTextView getCreated() {
		return created;
	}
	public void setCreated(TimeTextView created) {
		this.created = created;
	}
	public TextView getContent() {
		return content;
	}
	public void setContent(TextView content) {
		this.content = content;
	}
	public AvatarView getAvatar() {
		return avatar;
	}
	public void setAvatar(AvatarView avatar) {
		this.avatar = avatar;
	}
	public TextView getPoints() {
		return points;
	}
	public void setPoints(TextView points) {
		this.points = points;
	}
	public TextView getSubject() {
		return subject;
	}
	public void setSubject(TextView subject) {
		this.subject = subject;
	}
	public void setUsers(TextView users) {
		this.users = users;
	}
	public TextView getUsers() {
		return users;
	}
}
