/*
 * Builds one response row and appends it to a given layout. addResponseToLayout inflates the row
 * and fills in the answerer's avatar, nick, coloured rank and relative time. It adds attachments
 * when there are any and wires a shrinking content view to a show-more button. When fromComet is
 * true the row is briefly highlighted.
 */
package com.selrotix.ui.listhelpers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrotix.helpers.TimeHelper;
import com.selrotix.model.ModelResponse;
import com.selrotix.model.wrappers.ModelResponseDetailedViewWrapper;
import com.selrotix.tr.R;
import com.selrotix.ui.AttachmentTable;
import com.selrotix.ui.AvatarView;
import com.selrotix.ui.ShrinkingTextView;

public class ResponseViewFiller {
	
	public TextView contentView;
	
	public static void addResponseToLayout(final Activity activity, LayoutInflater inflater, ViewGroup layout, ModelResponse response, boolean fromComet) {
		final ModelResponseDetailedViewWrapper responseWrapper = new ModelResponseDetailedViewWrapper(response, activity);
		View respView = inflater.inflate(R.layout.partial_task_response, null);
		final ShrinkingTextView respContentView = (ShrinkingTextView) respView.findViewById(R.id.coreContent);
		TextView respNickView = (TextView) respView.findViewById(R.id.userNick);
		TextView respRankView = (TextView) respView.findViewById(R.id.userRank);
		TextView respTimeView = (TextView) respView.findViewById(R.id.dateTime);
		AvatarView respAvatar = (AvatarView) respView.findViewById(R.id.userAvatar);
		LinearLayout attHolder = (LinearLayout) respView.findViewById(R.id.attachmentsHolder);
		final Button respShowMoreButton = (Button) respView.findViewById(R.id.showMoreButton);
		
		// The button only triggers a click on the content view, so ShrinkingTextView handles
		// expanding in one place.
		respShowMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				respContentView.performClick();
			}
		});
		
		respContentView.setWrapper(responseWrapper);
		
		// These two callbacks keep the button visible only while the content is shrunk: it is
		// hidden before the full text shows and shown again before the text shrinks.
		respContentView.setActionBeforeShowFull(new Runnable() {
			public void run() {
				respShowMoreButton.setVisibility(View.GONE);
			}
		});
		respContentView.setActionBeforeShrink(new Runnable() {
			public void run() {
				respShowMoreButton.setVisibility(View.VISIBLE);
			}
		});
		
		respAvatar.fill(response.getAnswerer());
		
		respNickView.setText(response.getAnswerer().getNick());
		respRankView.setText(response.getAnswerer().getRanksText());
		// getRankColor must return a string that Color.parseColor accepts, such as #RRGGBB, or
		// parseColor throws IllegalArgumentException.
		respRankView.setTextColor(Color.parseColor(response.getAnswerer().getRankColor()));
		respTimeView.setText(TimeHelper.shortAgo(response.getCreated().getTime(), activity));
		
		// AttachmentTable is called only for a non-empty attachment list.
		if (!response.getAttachments().isEmpty()) {
			AttachmentTable.inject(activity, activity, attHolder, response.getAttachments());
		}
		
		if (fromComet) {
			// A highlight drawable is loaded and faded over 3000 ms. The padding is set after the
			// background because setting a background can replace the view's padding.
			TransitionDrawable highlight = (TransitionDrawable) activity.getResources().getDrawable(R.drawable.comet_highlight); 
			respView.setBackgroundDrawable(highlight);
			respView.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.responsePaddingTop),0, 0);
			highlight.startTransition(3000);
		}
		
		// The row is added last, once all its content is bound.
		layout.addView(respView);
	}
}
