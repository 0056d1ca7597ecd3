/*
 * Produces list rows for a paginated stream of tasks through the GetViewForPaginableList
 * callbacks, using the context and inflater inherited from BaseViewFiller. getDefaultView reuses
 * or inflates a task row with its TaskViewHolder and fills it from the task. It shows the presence
 * line only when the task reports interesting presence. Tasks marked as coming from comet get a
 * highlight drawable running a 3000 ms transition, and all others get the plain background.
 * getAdditionalView inflates the new-tasks button, while the separator and the other two
 * additional views return null.
 */
package com.selrotix.ui.listhelpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrotix.helpers.DeviceHelper;
import com.selrotix.helpers.GetViewForPaginableList;
import com.selrotix.model.ModelTask;
import com.selrotix.tr.R;
import com.selrotix.tr.TaskViewActivity;
import com.selrotix.ui.AvatarView;
import com.selrotix.ui.TimeTextView;

/**
 * ViewFiller for stream of tasks.
 */
public class TasksStreamViewFiller extends BaseViewFiller implements GetViewForPaginableList {

	public final static String LOG = TasksStreamViewFiller.class.getSimpleName();

	/**
	 * Resolved once in the constructor so binds do not look the colour up again.
	 */
	private int staticBg;
	/**
	 * Holds the left, top, right and bottom padding, in the order setPadding expects.
	 */
	private int listElemPadding[];
	public TasksStreamViewFiller(Context context) {
		super(context);
		Resources r = mContext.getResources();
		staticBg = r.getColor(R.color.taskListElementBg);
		listElemPadding = new int[] { 
				r.getDimensionPixelSize(R.dimen.taskListElemLeftPadding), 
				r.getDimensionPixelSize(R.dimen.taskListElemTopPadding), 
				r.getDimensionPixelSize(R.dimen.taskListElemRightPadding), 
				r.getDimensionPixelSize(R.dimen.taskListElemBottomPadding) };
	}

	/**
	 * Builds the list row for a single task.
	 */
	@Override
	public View getDefaultView(View convertView, ViewGroup parent, Object object) {
		View vi = convertView;
		TaskViewHolder holder;

		if (vi == null) {

			vi = inflater.inflate(R.layout.partial_stream_task, null);
			holder = new TaskViewHolder();

			holder.setAvatar((AvatarView) vi.findViewById(R.id.userAvatar));

			holder.setNick((TextView) vi.findViewById(R.id.userNick));
			holder.setContent((TextView) vi.findViewById(R.id.coreContent));
			holder.setCreated((TimeTextView) vi.findViewById(R.id.dateTime));

			holder.setPoints((TextView) vi.findViewById(R.id.pointsForTask));
			holder.setSubject((TextView) vi.findViewById(R.id.subject));
			holder.setUsers((TextView) vi.findViewById(R.id.users));
			holder.setTaskListElem((RelativeLayout) vi.findViewById(R.id.taskListElement));
			
			vi.setTag(holder);

		} else {
			holder = (TaskViewHolder) vi.getTag();
		}

		final ModelTask task = (ModelTask) object;

		if (task != null) {
			TextView nick = holder.getNick();
			TimeTextView created = holder.getCreated();
			TextView content = holder.getContent();
			TextView points = holder.getPoints();
			TextView subject = holder.getSubject();
			TextView users = holder.getUsers();
			AvatarView avatar = holder.getAvatar();
			RelativeLayout taskListElem = holder.getTaskListElem(); 

			nick.setText(task.getAskerFormatted());
			created.setText(task.getCreatedFormatted(mContext));
			created.setCreatedTime(task.getCreated().getTime());
			content.setText(task.getContentFormatted());
			// The short points string is looked up on every bind and appended with no separator.
			points.setText(task.getPoints() + mContext.getString(R.string.points_short));
			subject.setText(task.getSubjectFormatted());
			avatar.fill(task.getAsker());
			nick.setMaxWidth(DeviceHelper.getScreenWidth() 
					- DeviceHelper.convertDpToPx(80) 
					- DeviceHelper.getStringWidth(created.getText().toString(), created.getTextSize()) 
					- DeviceHelper.getStringWidth(points.getText().toString(), points.getTextSize()) 
					- DeviceHelper.getStringWidth(subject.getText().toString(), subject.getTextSize()));
			
			// GONE also removes the line's space, so rows without interesting presence collapse.
			if(task.hasInterestingPresence() ) {
				users.setText(task.getPresenceFormatted(mContext));
				users.setVisibility(View.VISIBLE);
			} else{
				users.setVisibility(View.GONE);
			}
			// Both branches set a background, so a recycled row that showed a comet highlight
			// returns to the plain colour.
			if(!task.isFromComet()){
				taskListElem.setBackgroundColor(staticBg);
			} else{
				TransitionDrawable drawableBg;
				
				// The drawable is fetched and its transition started on every bind, so a recycled
				// row showing a comet task replays the full 3000 ms transition.
				drawableBg = (TransitionDrawable) mContext.getResources().getDrawable(R.drawable.comet_highlight);
				
				taskListElem.setBackgroundDrawable(drawableBg);
				// Setting a drawable background can replace the view's padding with the drawable's
				// own, so the stored row padding is applied again afterwards.
				taskListElem.setPadding(listElemPadding[0], listElemPadding[1], listElemPadding[2], listElemPadding[3]);
				drawableBg.startTransition(3000);
			}
		}

		// The listener captures this bind's task. Passing the task object itself as an extra
		// compiles only because ModelTask is Parcelable or Serializable.
		vi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TaskViewActivity.class);
				intent.putExtra("taskId", task.getId());
				intent.putExtra("task", task);
				mContext.startActivity(intent);
			}
		});

		return vi;
	}

	@Override
	public View getSeparatorView(View convertView, ViewGroup parent, Object object) {

		// This stream has no separator rows, so null is returned for any input.
		return null;
	}

	@Override
	public View getAdditionalView(View convertView, ViewGroup parent, Object object) {
		// Inflates against the parent for layout params without attaching it, and ignores
		// convertView, so a new button is inflated on every call.
		return inflater.inflate(R.layout.partial_new_tasks_button, parent, false);
	}

	@Override
	public View getAdditionalView2(View convertView, ViewGroup parent, Object object) {
		return null;
	}

	@Override
	public View getAdditionalView3(View convertView, ViewGroup parent, Object object) {
		return null;
	}

}
