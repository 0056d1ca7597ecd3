/*
 * Shows a list of users with waiting invitations, one row per user with avatar, nick and two
 * buttons. Rows are recycled: a new row is inflated only when none is given, and its child views
 * are cached in a ViewHolder tag so that reuse skips the lookups. Each button press shows an info
 * message naming the user id.
 */
package com.selrotix.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.selrotix.model.ModelUser;
import com.selrotix.tr.R;
import com.selrotix.ui.AvatarView;

import java.util.List;

public class ListInvitationsAdapter extends ArrayAdapter<ModelUser> {
	private final Context context;
	private final List<ModelUser> users;

	public ListInvitationsAdapter(Context context, List<ModelUser> users) {
		super(context, R.layout.partial_waiting_invitation, users);
		this.context = context;
		this.users = users;
	}

	/**
	 * The superclass appends to users itself, as it holds the same list.
	 */
	@Override
	public void add(ModelUser object) {
		super.add(object);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// users is the same list the superclass holds, so positions match its count.
		final ModelUser user = users.get(position);
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (view == null) {

			// Inflated with a null parent, so layout params from the root of the layout file are
			// not applied.
			view = inflater.inflate(R.layout.partial_waiting_invitation, null);
			final ViewHolder holder = new ViewHolder();

			holder.setAvatar((AvatarView) view.findViewById(R.id.userAvatar));
			holder.setNick((TextView) view.findViewById(R.id.nick));
			holder.setLaterBtn((Button) view.findViewById(R.id.notNowBtn));
			holder.setAcceptBtn((Button) view.findViewById(R.id.acceptBtn));
			view.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder) view.getTag();

		AvatarView avatar = holder.getAvatar();
		TextView nick = holder.getNick();
		Button laterBtn = holder.getLaterBtn();
		Button acceptBtn = holder.getAcceptBtn();
		nick.setText(user.getNick());
		avatar.fill(user);

		// Listeners are set on every call, not only on inflation, because a recycled row must act
		// for the user now at its position.
		laterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogHandler.handleInfo(context, "Kliknięte nie teraz usera: "
						+ user.getId());

			}
		});

		acceptBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogHandler.handleInfo(context, "Kliknięte akceptuj usera: "
						+ user.getId());

			}
		});

		return view;
	}

	/**
	 * Caches a row's child views so getView does not call findViewById on reused rows.
	 */
	private class ViewHolder {
		private TextView nick;
		private AvatarView avatar;
		private Button laterBtn;
		private Button acceptBtn;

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

		public Button getLaterBtn() {
			return laterBtn;
		}

		public void setLaterBtn(Button laterBtn) {
			this.laterBtn = laterBtn;
		}

		public Button getAcceptBtn() {
			return acceptBtn;
		}

		public void setAcceptBtn(Button acceptBtn) {
			this.acceptBtn = acceptBtn;
		}

	}

}
