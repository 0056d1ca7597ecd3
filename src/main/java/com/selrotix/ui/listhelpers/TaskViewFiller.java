/*
 * Fills an already inflated task detail view from a ModelTask and starts rendering TeX images for
 * its content in the background. The first instance creates a TexTaskLoader and runs it on a
 * thread held in static fields, so every later instance shares that one loader. fillViewWithTask
 * sets the plain formatted content first. It then hands the loader the task together with a
 * Handler bound to that content view, and any message the handler receives replaces the text with
 * the Spanned it carries.
 */
package com.selrotix.ui.listhelpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.selrotix.helpers.DeviceHelper;
import com.selrotix.model.ModelTask;
import com.selrotix.model.wrappers.TexTaskLoader;
import com.selrotix.tr.R;
import com.selrotix.ui.AvatarView;
import com.selrotix.ui.TimeTextView;

public class TaskViewFiller {

	public final static String LOG = TaskViewFiller.class.getSimpleName();

	private Context mContext;

	public TextView contentView;

	/**
	 * Static, so it is shared by all instances and created with the context of the first instance
	 * built.
	 */
	private static Runnable texRunnable = null;

	private static Thread texLoader = null;
	
	/**
	 * The no-argument Handler binds to the looper of the calling thread, so fillViewWithTask must
	 * run on a looper thread such as the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handlerFor(final TextView contentView) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Writes to the view of the fillViewWithTask call that asked for this result.
				contentView.setText((Spanned) msg.obj);
			}
		};
	}

	public TaskViewFiller(Context context) {
		this.mContext = context;
		// Only the first construction creates and starts the loader thread; later instances reuse
		// it and their context is not passed to it.
		if (texLoader == null) {
			texRunnable = new TexTaskLoader(mContext);
			texLoader = new Thread(texRunnable);
			if (!texLoader.isAlive()) {
				texLoader.start();
			}
		}
	}
	
	public void fillViewWithTask(View taskView, ModelTask task) {

		taskView.setBackgroundColor(mContext.getResources().getColor(R.color.gray_background));

		// The public field is overwritten on each call, whereas the handler created below keeps
		// its own reference to this view.
		contentView = (TextView) taskView.findViewById(R.id.coreContent);
		TextView nick = (TextView) taskView.findViewById(R.id.userNick);
		TextView subject = (TextView) taskView.findViewById(R.id.subject);
		TextView points = (TextView) taskView.findViewById(R.id.pointsForTask);
		TimeTextView created = (TimeTextView) taskView.findViewById(R.id.dateTime);
		AvatarView askerAvatar = (AvatarView) taskView.findViewById(R.id.userAvatar);

		String pointsText = mContext.getString(R.string.points_short);

		points.setText(task.getPoints() + pointsText);
		created.setText(task.getCreatedFormatted(mContext));
		created.setCreatedTime(task.getCreated().getTime());

		// Lifts any line limit so the whole content is shown.
		contentView.setMaxLines(Integer.MAX_VALUE);
		// The plain text is visible right away, and the loader's result later replaces it through
		// the handler made for this exact view.
		contentView.setText(task.getContentFormatted());
		((TexTaskLoader) texRunnable).insertTexImages(handlerFor(contentView), task);

		// Uses the raw nick and subject name, not the formatted versions the list rows use.
		nick.setText(task.getAsker().getNick());
		subject.setText(task.getSubject().getName());
		askerAvatar.fill(task.getAsker());

		// Same rule as in the list rows: screen width minus 80 dp and the measured widths of the
		// time, points and subject texts.
		nick.setMaxWidth(DeviceHelper.getScreenWidth() 
				- DeviceHelper.convertDpToPx(80) 
				- DeviceHelper.getStringWidth(created.getText().toString(), created.getTextSize()) 
				- DeviceHelper.getStringWidth(points.getText().toString(), points.getTextSize()) 
				- DeviceHelper.getStringWidth(subject.getText().toString(), subject.getTextSize()));
		
	}

}
