/*
 * Binds search results into list rows, showing either a task or a user depending on the result's
 * model type, and opens the matching screen on tap. getDefaultView inflates the stream task layout
 * for new rows, keeps its children in a SearchViewHolder set as the view tag, and reuses that
 * holder for recycled rows. Task results fill every field and cap the nick width to leave room for
 * the other texts. Any other type is bound as a user, with the task-only fields blanked.
 * Separators and additional views are not produced and return null.
 */
package com.selrotix.ui.listhelpers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrotix.helpers.DeviceHelper;
import com.selrotix.helpers.GetViewForPaginableList;
import com.selrotix.helpers.IntentFactory;
import com.selrotix.model.ModelSearchResult;
import com.selrotix.model.ModelTask;
import com.selrotix.model.ModelType;
import com.selrotix.model.ModelUser;
import com.selrotix.tr.R;
import com.selrotix.tr.TaskViewActivity;
import com.selrotix.ui.AvatarView;
import com.selrotix.ui.TimeTextView;

public class SearchViewFiller extends BaseViewFiller implements GetViewForPaginableList {
	
	public static final String LOG = "SearchViewFIller";

	public SearchViewFiller(Context context) {
		super(context);
	}

	@Override
	public View getDefaultView(View convertView, ViewGroup parent, Object data) {
		View view = convertView;
		
		final ModelSearchResult searchResult = (ModelSearchResult) data;
		// A null result yields no view rather than a bound row.
		if (searchResult == null) {
			return null;
		}		
		
		SearchViewHolder holder;
		
		if (view == null) {
			// inflater comes from the base class. The holder is filled through setters here, since
			// SearchViewHolder has no constructor that looks up views.
			view = inflater.inflate(R.layout.partial_stream_task, null);
			holder = new SearchViewHolder();
			holder.setAvatar((AvatarView) view.findViewById(R.id.userAvatar));
			holder.setNick((TextView) view.findViewById(R.id.userNick));
			holder.setContent((TextView) view.findViewById(R.id.coreContent));
			holder.setCreated((TimeTextView) view.findViewById(R.id.dateTime));
			holder.setPoints((TextView) view.findViewById(R.id.pointsForTask));
			holder.setSubject((TextView) view.findViewById(R.id.subject));
			holder.setUsers((TextView) view.findViewById(R.id.users));
			holder.setTaskListElem((RelativeLayout) view.findViewById(R.id.taskListElement));
			view.setTag(holder);
		} else {
			holder = (SearchViewHolder) view.getTag();
		}
	
		TextView nickView = holder.getNick();
		TimeTextView createdView = holder.getCreated();
		TextView contentView = holder.getContent();
		TextView pointsView = holder.getPoints();
		TextView subjectView = holder.getSubject();
		TextView usersView = holder.getUsers();
		AvatarView avatarView = holder.getAvatar();

		// Only TASK is bound as a task; every other model type takes the user branch.
		if (searchResult.getModelType() == ModelType.TASK) {
			final ModelTask task = searchResult.getTask();
			nickView.setText(task.getAskerFormatted());
			createdView.setText(task.getCreatedFormatted(this.mContext));
			createdView.setCreatedTime(task.getCreated().getTime());
			contentView.setText(searchResult.getAbstractHtml());
			pointsView.setText(String.valueOf(task.getPoints()) + mContext.getString(R.string.points_short));
			subjectView.setText(task.getSubjectFormatted());
			avatarView.fill(task.getAsker());
			if (task.hasInterestingPresence()) {
				usersView.setText(task.getPresenceFormatted(mContext));
				usersView.setVisibility(View.VISIBLE);
			} else {
				usersView.setVisibility(View.GONE);
			}
			
			// The nick gets the width left after an 80 dp margin and the measured widths of the
			// time, points and subject texts. For example, with a 1080 px screen, a margin of 240
			// px and texts of 150, 100 and 190 px, the nick may be at most 400 px wide. This must
			// run after those three texts are set.
			nickView.setMaxWidth(DeviceHelper.getScreenWidth() 
					- DeviceHelper.convertDpToPx(80) 			
					- DeviceHelper.getStringWidth(createdView.getText().toString(), createdView.getTextSize())
					- DeviceHelper.getStringWidth(pointsView.getText().toString(), pointsView.getTextSize())
					- DeviceHelper.getStringWidth(subjectView.getText().toString(), subjectView.getTextSize()));
			
			view.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ModelTask taskModel = searchResult.getTask();
					Intent intent = new Intent(mContext, TaskViewActivity.class);
					// The task is passed both by id and as a whole object, together with a swipe
					// extra of block.
					intent.putExtra("taskId", taskModel.getId());
					intent.putExtra("task", taskModel);
					intent.putExtra("swipe", "block");
					mContext.startActivity(intent);
				}
			});
						
		} else {
			final ModelUser user = searchResult.getUser();
			nickView.setText(user.getNick());
			avatarView.fill(user);
			contentView.setText(searchResult.getAbstractContent());
			// These fields are cleared and users is hidden because a recycled row may still show a
			// previous task's values.
			createdView.setText("");
			pointsView.setText("");
			subjectView.setText("");
			usersView.setText("");
			usersView.setVisibility(View.GONE);
			
			view.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					mContext.startActivity(IntentFactory.viewUser(mContext,user));
				}
			});
		}
		
		return view;
	}

	@Override
	public View getSeparatorView(View convertView, ViewGroup parent, Object data) {
		return null;
	}

	@Override
	public View getAdditionalView(View convertView, ViewGroup parent, Object metadata) {
		return null;
	}

	@Override
	public View getAdditionalView2(View convertView, ViewGroup parent, Object metadata) {
		return null;
	}

	@Override
	public View getAdditionalView3(View convertView, ViewGroup parent, Object metadata) {
		return null;
	}
}
