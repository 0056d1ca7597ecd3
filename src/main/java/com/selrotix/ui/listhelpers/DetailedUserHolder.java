/*
 * Looks up every profile-header view once in the constructor and keeps the references, so fillers
 * can update the header without repeated findViewById calls. The getters always return those same
 * views, so every filler built on one holder writes to one set of views.
 */
package com.selrotix.ui.listhelpers;

import android.view.View;
import android.widget.TextView;

import com.selrotix.tr.R;
import com.selrotix.ui.AvatarView;

/**
 * Caches the views of the profile header (layout partial_user_details), which both my_profile
 * and other_profile_layout include.
 */
public class DetailedUserHolder {
	private AvatarView avatar;
	private TextView nick;
	private TextView ranks;
	private TextView tasks;
	private TextView responses;
	private TextView bestResponses;
	private TextView thanks;
	private TextView points;
	/**
	 * DetailedUserViewFiller shows and hides this view through setVeilVisible. It is kept as a
	 * plain View because only its visibility changes.
	 */
	private View veil;

	/**
	 * root must contain all nine ids. A missing id leaves its field null, and the matching getter
	 * then returns null.
	 */
	public DetailedUserHolder(View root) {
		avatar = (AvatarView) root.findViewById(R.id.profileAvatar);
		nick = (TextView) root.findViewById(R.id.profileNick);
		ranks = (TextView) root.findViewById(R.id.profileRanks);
		tasks = (TextView) root.findViewById(R.id.profileTasks);
		responses = (TextView) root.findViewById(R.id.profileResponses);
		bestResponses = (TextView) root.findViewById(R.id.profileBestResponses);
		thanks = (TextView) root.findViewById(R.id.profileThanks);
		points = (TextView) root.findViewById(R.id.profilePoints);
		veil = root.findViewById(R.id.profileVeil);
	}

	public AvatarView getAvatar() {
		return avatar;
	}

	public TextView getNick() {
		return nick;
	}

	public TextView getRanks() {
		return ranks;
	}

	public TextView getTasks() {
		return tasks;
	}

	public TextView getResponses() {
		return responses;
	}

	public TextView getBestResponses() {
		return bestResponses;
	}

	public TextView getThanks() {
		return thanks;
	}

	public TextView getPoints() {
		return points;
	}

	public View getVeil() {
		return veil;
	}
}
