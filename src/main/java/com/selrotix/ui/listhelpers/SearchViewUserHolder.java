/*
 * Caches references to the avatar, nick, content and row-layout views of one list row, so callers
 * can reuse them without looking them up again. It only stores what its setters are given and
 * holds no logic of its own.
 */
package com.selrotix.ui.listhelpers;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrotix.ui.AvatarView;

public class SearchViewUserHolder {

	private AvatarView avatar;

	private TextView nick;

	private TextView content;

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
}
