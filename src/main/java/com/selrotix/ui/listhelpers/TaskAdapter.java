/*
 * Binds ModelTask items to rows inflated from the stream task layout. getView reuses a recycled
 * row when one is passed in and reads its TaskViewHolder from the view tag; otherwise it inflates
 * a new row and caches its child views in a fresh holder. It then fills the row from the task and
 * caps the nick width so the row's other labels fit. Finally it sets a click listener that opens
 * TaskViewActivity with the task id and, when present, the extras from setDetailViewParams.
 */
package com.selrotix.ui.listhelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrotix.helpers.DeviceHelper;
import com.selrotix.model.ModelTask;
import com.selrotix.tr.R;
import com.selrotix.tr.TaskViewActivity;
import com.selrotix.ui.AvatarView;
import com.selrotix.ui.TimeTextView;

import java.util.ArrayList;

public class TaskAdapter extends ArrayAdapter<ModelTask> {

	public final static String LOG = TaskAdapter.class.getSimpleName();

	private final String pointsText;
	private LayoutInflater inflater;

	private Context context;

	/**
	 * Layout inflated for each new row; it matches the resource passed to the superclass.
	 */
	private int elementViewId = R.layout.partial_stream_task;

	private Bundle detailViewParams; 
	
	public TaskAdapter(Context context, ArrayList<ModelTask> tasks) {
		super(context, R.layout.partial_stream_task, tasks);

		// With automatic notification off, add, remove and similar calls no longer refresh the
		// list, so callers must call notifyDataSetChanged themselves after changing the data.
		setNotifyOnChange(false);

		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		pointsText = context.getString(R.string.points_short);

		// Used for formatting and for starting the detail screen. The click listener casts it to
		// Activity, so the adapter must be built with an Activity context or a click throws
		// ClassCastException.
		this.context = context;
	}

	/**
	 * Extras passed on to the task detail screen when an item is clicked.
	 */
	public void setDetailViewParams(Bundle params){
		this.detailViewParams = params;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		TaskViewHolder holder;

		if (vi == null) {

			vi = inflater.inflate(this.elementViewId, null);
			holder = new TaskViewHolder();

			holder.setAvatar((AvatarView) vi.findViewById(R.id.userAvatar));

			holder.setNick((TextView) vi.findViewById(R.id.userNick));
			holder.setContent((TextView) vi.findViewById(R.id.coreContent));
			holder.setCreated((TimeTextView) vi.findViewById(R.id.dateTime));

			holder.setPoints((TextView) vi.findViewById(R.id.pointsForTask));
			holder.setSubject((TextView) vi.findViewById(R.id.subject));
			holder.setTaskListElem((RelativeLayout) vi.findViewById(R.id.taskListElement));
			// The tag carries the holder, so later getView calls that receive this row as
			// convertView skip every findViewById.
			vi.setTag(holder);

		} else {
			holder = (TaskViewHolder) vi.getTag();
		}

		final ModelTask task = getItem(position);

		// For a null item the views are left as they were, which on a recycled row means the
		// previous item's values.
		if (task != null) {
			TextView nick = holder.getNick();
			TimeTextView created = holder.getCreated();
			TextView content = holder.getContent();
			TextView points = holder.getPoints();
			TextView subject = holder.getSubject();
			AvatarView avatar = holder.getAvatar();

			nick.setText(task.getAskerFormatted());
			created.setText(task.getCreatedFormatted(context));
			created.setCreatedTime(task.getCreated().getTime());
			content.setText(task.getContentFormatted());
			// The number and the short points string are joined with no separator.
			points.setText(task.getPoints() + pointsText);
			subject.setText(task.getSubjectFormatted());
			avatar.fill(task.getAsker());
			// The nick gets what remains of the screen after a fixed 80 dp and the measured pixel
			// widths of the time, points and subject texts. For example, on a 1080 px screen where
			// 80 dp is 240 px and the labels measure 150, 60 and 200 px, the nick is limited to
			// 430 px.
			nick.setMaxWidth(DeviceHelper.getScreenWidth() 
					- DeviceHelper.convertDpToPx(80) 
					- DeviceHelper.getStringWidth(created.getText().toString(), created.getTextSize()) 
					- DeviceHelper.getStringWidth(points.getText().toString(), points.getTextSize()) 
					- DeviceHelper.getStringWidth(subject.getText().toString(), subject.getTextSize()));
		}

		// A new listener is set on every bind and captures this position's task, so a recycled row
		// opens the item it currently shows.
		vi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, TaskViewActivity.class);
				intent.putExtra("taskId", task.getId());
				if(detailViewParams != null){
					intent.putExtra("detailViewParams", detailViewParams);
				}
				((Activity)context).startActivity(intent);
			}
		});

		return vi;
	}
}
