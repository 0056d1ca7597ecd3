/*
 * Binds users into list rows that show an avatar and a nick and open the user's profile on tap.
 * getDefaultView inflates a row or reuses one, keeping an OtherProfileViewHolder in the view tag,
 * and fillHolderWithUser writes the data and hides the status icon. Separators are labelled with
 * the toString of their data, and the three additional-view hooks return null.
 */
package com.selrotix.ui.listhelpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrotix.helpers.GetViewForPaginableList;
import com.selrotix.helpers.IntentFactory;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.ModelUser;
import com.selrotix.tr.R;
import com.selrotix.ui.AvatarView;

public class OtherProfileViewFiller extends BaseViewFiller implements GetViewForPaginableList {

	public static final String LOG = "OtherProfileViewFiller";
	
	public OtherProfileViewFiller(Context context) {
		super(context);
	}
	
	/**
	 * Row layout; it must contain the ids that OtherProfileViewHolder looks up.
	 */
	private int elementViewId = R.layout.partial_friend_online_offline;

	@Override
	public View getAdditionalView(View convertView, ViewGroup parent,
			Object metadata) {
		return null;
	}

	@Override
	public View getAdditionalView2(View convertView, ViewGroup parent,
			Object metadata) {
		return null;
	}

	@Override
	public View getAdditionalView3(View convertView, ViewGroup parent,
			Object metadata) {
		return null;
	}

	@Override
	public View getDefaultView(View convertView, ViewGroup parent, Object data) {
		ZLog.d(LOG, "getDefaultView()");
		OtherProfileViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = convertView;
		// New rows get a holder stored as the tag. Recycled rows must already carry one, since the
		// tag is cast back.
		if (view == null) {
			view = inflater.inflate(this.elementViewId, null);
			holder = new OtherProfileViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (OtherProfileViewHolder) view.getTag();
		}
		
		ModelUser user = (ModelUser) data;
		if (user != null) {
			fillHolderWithUser(holder, user);
		}

		return view;
	}
	
	public void fillHolderWithUser(OtherProfileViewHolder holder, ModelUser user) {
		AvatarView avatar = holder.getAvatar();
		TextView   nick   = holder.getNick();
		// The status icon is hidden on every bind, so these rows never show it.
		holder.getStatus().setVisibility(View.GONE);
		View       root   = holder.getRoot();
		
		if (user != null) {
			avatar.fill(user);
		}
		
		nick.setText(user.getNick());
		
		// Set again on each bind so that a recycled row opens the user it now shows.
		root.setOnClickListener(this.getDetailViewClickListener(user));
	}
	
	public View.OnClickListener getDetailViewClickListener(final ModelUser user) {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// IntentFactory.viewUser builds the profile intent for the user captured when the
				// row was bound.
				mContext.startActivity(IntentFactory.viewUser(mContext, user));
			}
		};
	}
	
	@Override
	public View getSeparatorView(View convertView, ViewGroup parent, Object data) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = convertView;
		
		if (view == null) {
			// With attachToRoot false, the parent's layout params are applied without adding the
			// view to the parent.
			view = inflater.inflate(R.layout.partial_separator, parent, false);
		}
		
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(data.toString());
		
		return view;
	}


}
