/*
 * Binds notification data into list rows and opens related screens when a row is tapped.
 * getDefaultView inflates a row or reuses one, keeping its child views in a NotificationViewHolder
 * stored as the view tag. fillHolderWithNotification then writes the avatar, time, text, warning
 * and type icon. The detailedView flag, set through setDetailedView before rows are bound, hides
 * the more button. Tapping a row runs the listener from getDetailViewClickListener, which maps the
 * notification's model type and id to a content URI and fires an ACTION_VIEW intent.
 */
package com.selrotix.ui.listhelpers;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrotix.helpers.GetViewForPaginableList;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.ModelNotification;
import com.selrotix.model.ModelTask;
import com.selrotix.model.ModelType;
import com.selrotix.model.ModelUser;
import com.selrotix.tr.NotificationActivity;
import com.selrotix.tr.R;
import com.selrotix.ui.AvatarView;

public class NotificationViewFiller extends BaseViewFiller implements GetViewForPaginableList {
	
	public static final String LOG = "NotificationViewFiller";
	
	/**
	 * Layout inflated for each new row; its ids must match the ones the NotificationViewHolder
	 * constructor looks up.
	 */
	private int elementViewId = R.layout.partial_notification;
	/**
	 * False by default, so list rows show the more button when the notification has more;
	 * setDetailedView(true) hides it on every row bound afterwards.
	 */
	private boolean detailedView = false;
	
	public NotificationViewFiller(Context context) {
		super(context);
	}
	
	@Override
	public View getDefaultView(View convertView, ViewGroup parent, Object data) {
		ZLog.d(LOG, "getDefaultView");
		NotificationViewHolder holder;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = convertView;
		
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// children are looked up once and kept in the tag. A recycled row reuses that tag, so the
		// tag must be a NotificationViewHolder.
		if (view == null) {
			view = inflater.inflate(this.elementViewId, null);
			holder = new NotificationViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (NotificationViewHolder) view.getTag();
		}
		
		ModelNotification modelNotification = (ModelNotification) data;
		// With null data the row is returned as freshly inflated or as it was last bound.
		if (modelNotification != null) {
			fillHolderWithNotification(holder, modelNotification);
		}

		return view;
	}
	
	/**
	 * Each block below sets both the shown and the hidden state, because the holder may belong to
	 * a recycled row that still carries another notification's values.
	 */
	public void fillHolderWithNotification(NotificationViewHolder holder, ModelNotification notification) {
		AvatarView avatar = holder.getAvatar();
		TextView created  = holder.getCreated();
		TextView text     = holder.getText();
		TextView warn     = holder.getWarn();
		Button moreButton = holder.getMoreButton();
		ImageView type    = holder.getType();
		View root         = holder.getRoot();
		
		ModelNotification.NotificationIcon classIcon = notification.getClassIcon();
		final ModelNotification modelNotification = notification;
		ModelUser user = notification.getUser();
		
		// A user avatar takes priority over the class icon.
		if (user != null) {
			avatar.fill(notification.getUser());
		} else if (classIcon != null) {
			avatar.setImageResource(classIcon.getResId());
		}
		
		created.setText(notification.getCreatedFormatted(mContext));
		text.setText(notification.getText());
		
		if (!this.detailedView) {
			if (notification.hasMore()) {
				moreButton.setVisibility(View.VISIBLE);
				moreButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, NotificationActivity.class);
						// The whole notification is passed as an extra, which the putExtra
						// overload accepts only for a Parcelable or Serializable value.
						intent.putExtra("com.selrotix.account.notification_data", modelNotification);
						mContext.startActivity(intent);
					}
				});
			} else {
				moreButton.setVisibility(View.GONE);
			}
		} else {
			// when we are on view for detailed notification, do not display more button
			moreButton.setVisibility(View.GONE);
		}
		
		if (notification.getWarn() != null) {
			warn.setText(notification.getWarn());
			warn.setVisibility(View.VISIBLE);
		} else {
			warn.setVisibility(View.GONE);
		}
		
		if (notification.getTypeIcon() != null) {
			type.setImageResource(notification.getTypeIcon().getResId());
			type.setVisibility(View.VISIBLE);
		} else {
			type.setVisibility(View.GONE);
		}
		
		// Replaced on every bind so that a recycled row opens the notification it now shows, not
		// the previous one.
		root.setOnClickListener(getDetailViewClickListener(notification));
	}
	
	/**
	 * The listener reads the model type and id only when tapped. It starts nothing unless the
	 * notification is browseable and its type maps to a URI.
	 */
	public View.OnClickListener getDetailViewClickListener(final ModelNotification notification) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ModelType modelType = notification.getModelType();
				Integer modelId     = notification.getModelId();

				// Readable label used only in the log line for unhandled types, with placeholders
				// for missing values.
				String modelTypeIdMsg = (modelType != null ? modelType.toString() : "NoModelType") + " : " + 
										(modelId != null ? modelId.toString() : "NoModelId");
				
				if (notification.isBrowseable()) {
					Uri destination = null;
					
					switch (modelType) {
						case TASK:
							// The id is appended as the last path segment; for example, a task
							// with id 42 becomes the task content URI followed by /42.
							destination = ContentUris.withAppendedId(ModelTask.CONTENT_URI,     modelId);
							break;
						case RESPONSE:
							// the response notification opens the task view with its model id
							destination = ContentUris.withAppendedId(ModelTask.CONTENT_URI,     modelId);
							break;
						case USER:
							destination = ContentUris.withAppendedId(ModelUser.CONTENT_URI,     modelId);
							break;
						// Other types leave destination null, so the tap is only logged.
						default:
							ZLog.i(LOG, "modelType " + modelType.getCode());
							ZLog.i(LOG, "Unhandled destination for notification: " + modelTypeIdMsg);
							break;
					}
					
					if (destination != null) {
						ZLog.i(LOG, "Starting intent for URI: " + destination.toString());
						
						// The system picks the activity from whatever handles ACTION_VIEW for this
						// URI.
						Intent intent = new Intent(Intent.ACTION_VIEW, destination);
						mContext.startActivity(intent);
					}
				}
			}
		};
	}
	
	@Override
	public View getSeparatorView(View convertView, ViewGroup parent, Object data) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = convertView;
		
		if (view == null) {
			// Inflating with the parent but attachToRoot false gives the separator the parent's
			// layout params without attaching it. The label is the toString of data.
			view = inflater.inflate(R.layout.partial_separator, parent, false);
		}
		
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(data.toString());
		
		return view;
	}
	
	public void setDetailedView(boolean isDetailedView) {
		this.detailedView = isDetailedView;
	}

	/**
	 * This filler produces no additional row kinds; each of the three hooks returns null.
	 */
	@Override
	public View getAdditionalView(View convertView, ViewGroup parent, Object metadata) {
		// @Override from GetViewForPaginableList
		return null;
	}

	@Override
	public View getAdditionalView2(View convertView, ViewGroup parent, Object metadata) {
		// @Override from GetViewForPaginableList
		return null;
	}

	@Override
	public View getAdditionalView3(View convertView, ViewGroup parent, Object metadata) {
		// @Override from GetViewForPaginableList
		return null;
	}
	
}
