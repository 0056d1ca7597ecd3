/*
 * Every row method picks a layout, reuses the OtherProfileViewHolder tagged on a recycled view or
 * makes a new one, and passes a user and a connection status to fillUserRow. fillUserRow sets the
 * avatar, nick, status icon and tap handling. The online-or-away choice for the third row type
 * comes from usersTypes, which must be filled through addUser before those rows bind. Separator
 * rows show the toString of their data.
 */
package com.selrotix.ui.listhelpers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrotix.helpers.FriendsListManager;
import com.selrotix.helpers.GetViewForPaginableList;
import com.selrotix.helpers.IntentFactory;
import com.selrotix.helpers.TimeHelper;
import com.selrotix.model.ModelMessageUnread;
import com.selrotix.model.ModelUser;
import com.selrotix.model.ModelUserAuth;
import com.selrotix.model.ModelUserOnline;
import com.selrotix.model.user.ModelUserConnectionStatus;
import com.selrotix.tr.R;
import com.selrotix.ui.TimeTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills the rows FriendsListManager adds: separators, offline users (default rows), latest
 * messages (additional rows) and online or away users (additional rows 2). Tapping a row starts
 * activityToStart for its user.
 */
public class FriendsListFiller extends BaseViewFiller implements GetViewForPaginableList {

	/**
	 * Started by a tap on any row, with the tapped user's bundle from IntentFactory as extras.
	 */
	private Class<?> activityToStart;
	/**
	 * Only its id is used, to tell the message row who sent the last message.
	 */
	private ModelUserAuth me;
	/**
	 * The section of each listed user, as last reported by addUser.
	 */
	private Map<Integer, FriendsListManager.TypeOfUser> usersTypes = new HashMap<Integer, FriendsListManager.TypeOfUser>();

	public FriendsListFiller(Context context, Class<?> activityToStart, ModelUserAuth me) {
		super(context);
		this.activityToStart = activityToStart;
		this.me = me;
	}

	public void addUser(int userId, FriendsListManager.TypeOfUser type) {
		// A later call for the same id overwrites the earlier type, and entries are never removed
		// here.
		usersTypes.put(userId, type);
	}

	@Override
	public View getSeparatorView(View convertView, ViewGroup parent, Object data) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.partial_separator, parent, false);
		}
		((TextView) view.findViewById(R.id.text)).setText(data.toString());
		return view;
	}

	/**
	 * An offline user.
	 */
	@Override
	public View getDefaultView(View convertView, ViewGroup parent, Object data) {
		OtherProfileViewHolder holder = getHolder(convertView, parent, R.layout.partial_friend_online_offline);
		// Offline rows pass a null status, which hides the status icon.
		fillUserRow(holder, (ModelUser) data, null);
		return holder.getRoot();
	}

	/**
	 * The latest message exchanged with a user, with that user's connection status.
	 */
	@Override
	public View getAdditionalView(View convertView, ViewGroup parent, Object data) {
		ModelMessageUnread message = (ModelMessageUnread) data;
		// The signed-in user's id is set on the message before getDirection is read below.
		message.setMyId(me.getId());

		OtherProfileViewHolder holder = getHolder(convertView, parent, R.layout.partial_friend_unread);
		ModelUserOnline sender = message.getSender();
		// This row takes the sender's own connection status, not usersTypes.
		fillUserRow(holder, sender, sender.getUserConnectionStatus());

		View view = holder.getRoot();
		TextView text = (TextView) view.findViewById(R.id.text);
		// Messages sent by the signed-in user are wrapped in the message_from_me format string.
		// Others show the raw content.
		if (message.getDirection() == ModelMessageUnread.Direction.FROM_ME) {
			text.setText(mContext.getString(R.string.message_from_me, message.getLastContent()));
		} else {
			text.setText(message.getLastContent());
		}
		TimeTextView time = (TimeTextView) view.findViewById(R.id.dateTime);
		// The text is formatted once here, and the message time in milliseconds is handed to the
		// TimeTextView as well.
		time.setText(TimeHelper.shortAgo(message.getLastMsgTime().getTime(), mContext));
		time.setCreatedTime(message.getLastMsgTime().getTime());
		return view;
	}

	/**
	 * An online or away user.
	 */
	@Override
	public View getAdditionalView2(View convertView, ViewGroup parent, Object data) {
		ModelUserOnline user = (ModelUserOnline) data;
		OtherProfileViewHolder holder = getHolder(convertView, parent, R.layout.partial_friend_online_offline);
		// Any type other than AWAY, including a user addUser never recorded, shows as connected.
		ModelUserConnectionStatus status = usersTypes.get(user.getId()) == FriendsListManager.TypeOfUser.AWAY
				? ModelUserConnectionStatus.AWAY : ModelUserConnectionStatus.CONNECTED;
		fillUserRow(holder, user, status);
		return holder.getRoot();
	}

	@Override
	public View getAdditionalView3(View convertView, ViewGroup parent, Object data) {
		return null;
	}

	/**
	 * Rows are recycled only within their own view type, so a convertView always comes from the
	 * same layout.
	 */
	private OtherProfileViewHolder getHolder(View convertView, ViewGroup parent, int layoutId) {
		if (convertView != null) {
			return (OtherProfileViewHolder) convertView.getTag();
		}
		View view = inflater.inflate(layoutId, parent, false);
		OtherProfileViewHolder holder = new OtherProfileViewHolder(view);
		// The holder rides on the view's tag, so a recycled row skips the findViewById lookups.
		view.setTag(holder);
		return holder;
	}

	/**
	 * A null or disconnected status hides the status icon.
	 */
	private void fillUserRow(OtherProfileViewHolder holder, final ModelUser user, ModelUserConnectionStatus status) {
		holder.getAvatar().fill(user);
		holder.getNick().setText(user.getNick());

		ImageView statusView = holder.getStatus();
		if (status == ModelUserConnectionStatus.CONNECTED) {
			statusView.setImageResource(android.R.drawable.presence_online);
			statusView.setVisibility(View.VISIBLE);
		} else if (status == ModelUserConnectionStatus.AWAY) {
			statusView.setImageResource(android.R.drawable.presence_away);
			statusView.setVisibility(View.VISIBLE);
		} else {
			statusView.setVisibility(View.GONE);
		}

		// The listener is replaced on every bind, so a recycled row opens its current user.
		holder.getRoot().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, activityToStart);
				intent.putExtras(IntentFactory.getUserBundle(user));
				mContext.startActivity(intent);
			}
		});
	}
}
