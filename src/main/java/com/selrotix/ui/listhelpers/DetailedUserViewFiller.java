/*
 * The first fill step takes the basic user and sets avatar, nick and rank text and colour. The
 * second takes the detailed model and turns each counter into a plural string. setVeilVisible
 * toggles the overlay, and every change lands in the holder's views, never in this object.
 */
package com.selrotix.ui.listhelpers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.selrotix.helpers.ZLog;
import com.selrotix.model.IUser;
import com.selrotix.model.ModelUserDetailed;
import com.selrotix.tr.R;
import com.selrotix.helpers.TimeHelper;
import com.seppius.i18n.plurals.PluralResources;

/**
 * Fills the profile header held by a DetailedUserHolder. All state lives in the holder's views,
 * so any filler made for the same holder continues where another left off.
 */
public class DetailedUserViewFiller {

	private Context mContext;
	private DetailedUserHolder holder;

	public DetailedUserViewFiller(Context context, DetailedUserHolder holder) {
		this.mContext = context;
		this.holder = holder;
	}

	/**
	 * Avatar, nick and ranks, all known before the detailed data arrives.
	 */
	public void fillSimpleUserData(IUser user) {
		holder.getAvatar().fill(user);
		holder.getNick().setText(user.getNick());
		holder.getRanks().setText(user.getRanksText());
		// Color.parseColor throws IllegalArgumentException for a colour string it cannot parse,
		// such as one without the leading '#'.
		holder.getRanks().setTextColor(Color.parseColor(user.getRankColor()));
	}

	/**
	 * Only the statistics: the detailed model carries no nick, avatar or ranks.
	 */
	public void fillDetailedUserData(ModelUserDetailed user) {
		// If the PluralResources constructor throws, the trace is logged and r stays null. That
		// null is still passed to every getQuantityString call below.
		PluralResources r = null;
		try {
			r = new PluralResources(mContext.getResources());
		} catch (SecurityException e) {
			ZLog.printStackTrace(e);
		} catch (NoSuchMethodException e) {
			ZLog.printStackTrace(e);
		}
		// Each count is passed twice, once to pick the plural form and once as the format
		// argument, so 1 picks the singular form with 1 filled in.
		holder.getTasks().setText(TimeHelper.getQuantityString(r, mContext, R.plurals.profile_tasks, user.getTasks(), user.getTasks()));
		holder.getResponses().setText(TimeHelper.getQuantityString(r, mContext, R.plurals.responses, user.getResponses(), user.getResponses()));
		holder.getBestResponses().setText(TimeHelper.getQuantityString(r, mContext, R.plurals.profile_best_responses,
				user.getTheBestResponses(), user.getTheBestResponses()));
		holder.getThanks().setText(TimeHelper.getQuantityString(r, mContext, R.plurals.profile_thanks, user.getTotalThanks(), user.getTotalThanks()));
		// Points are rounded to the nearest whole number before the plural form is chosen, so 12.5
		// shows as 13.
		int points = (int) Math.round(user.getPoints());
		holder.getPoints().setText(TimeHelper.getQuantityString(r, mContext, R.plurals.profile_points, points, points));
	}

	public void setVeilVisible(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden veil takes no layout space.
		holder.getVeil().setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
