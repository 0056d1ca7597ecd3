/*
 * Shows a task's presence bar: plural-formatted counts of responders, answering and observing
 * users, plus a row of avatars, inside a ViewSwitcher that flips to its next child on each tap.
 * Callers set the task with setTask and then call update. Update posts to the UI thread, refreshes
 * the counters selected by a bit mask, rebuilds every avatar and then shows or hides the whole
 * bar. Each counter and the bar have a VisibilityHolder that records the visibility last applied
 * through show or hide. Counters read the holders of earlier counters to decide on a separator,
 * and the bar stays visible only while some counter holder is VISIBLE.
 */
package com.selrotix.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selrotix.helpers.ZLog;
import com.selrotix.model.IPresentUser;
import com.selrotix.model.ModelTask;
import com.selrotix.model.ModelTaskUsersCollection;
import com.selrotix.model.ModelUser;
import com.selrotix.model.ModelUserPresent;
import com.selrotix.model.user.ModelUserPresenceStatus;
import com.selrotix.tr.R;
import com.selrotix.helpers.TimeHelper;
import com.seppius.i18n.plurals.PluralResources;

import java.util.List;

public class PresenceView extends LinearLayout {

	public static final String LOG = "PresenceView";
	
	/**
	 * Distinct bits combined with | to choose which counters update refreshes; for example,
	 * RESPONDERS | OBSERVING is 0x0005, and update tests each flag against it with &.
	 */
	public static final int RESPONDERS = 0x0001;
	public static final int ANSWERING = 0x0002;
	public static final int OBSERVING = 0x0004;

    /**
     * When true, updateSingle logs each counter's old and new text before replacing it.
     */
    private boolean DEBUG = true;

	
	/**
	 * Plural resource ids given to TimeHelper.getQuantityString, where the user count is passed
	 * both as the quantity and as the format argument.
	 */
	public static final int QUANTITY_RESPONDERS = R.plurals.responses;
	public static final int QUANTITY_ANSWERING = R.plurals.answering;
	public static final int QUANTITY_OBSERVING = R.plurals.observing;
	
	/**
	 * Prepended to a counter's text when an earlier counter is visible, so adjacent visible
	 * counters are divided by a bullet with two spaces on each side.
	 */
	public static final String SEPARATOR = "  \u2022  ";
	
	private ViewSwitcher presenceWrapper;
	private LinearLayout imgLayout;
	private TextView responsesTextView;
	private TextView answeringTextView;
	private TextView observingTextView;
	
	protected Context mContext;
	private PluralResources pluralResources;
	
	private ModelTask task;

    /**
     * Each holder starts as GONE. Show and hide change a view only when its holder differs, so a
     * holder that does not match the view's real starting visibility makes the first matching call
     * do nothing.
     */
    private VisibilityHolder respondersVisibility = new VisibilityHolder();
	private VisibilityHolder answeringVisibility = new VisibilityHolder();
	private VisibilityHolder observingVisibility = new VisibilityHolder();
	private VisibilityHolder wholeVisibility = new VisibilityHolder();
	/**
	 * Holds the three counter holders; maintainWholeVisibility scans them to decide whether the
	 * bar is shown.
	 */
	private VisibilityHolder[] partialVisibilities;
	
	
	public PresenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inConstructor(context);
	}
	
	public PresenceView(Context context) {
		super(context);
		inConstructor(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Update reads the task's users without a null check, so this must be called before update
	 * runs.
	 */
	public void setTask(ModelTask task){
		this.task = task;
	}
	
	/* Constructor's sub-method
	 * accept(context):no return
	 * load layout etc.
	 */
	public void inConstructor(Context context) {
		// Inflating with attachToRoot true makes the layout's widgets children of this view, so
		// the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.partial_presence, this, true);

		// get referencess to widgets
		responsesTextView =  (TextView) findViewById(R.id.responsesCounter);
		answeringTextView =  (TextView) findViewById(R.id.answeringCounter);
		observingTextView =  (TextView) findViewById(R.id.observingCounter);
		
		presenceWrapper = (ViewSwitcher) findViewById(R.id.presenceWrapper);
		imgLayout = (LinearLayout) findViewById(R.id.presenceImgWrapper);
		
		presenceWrapper.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((ViewSwitcher)v).showNext();
			}
		});
				
		// prepare translations
		mContext = context;
		pluralResources = null;
		
		// If construction throws SecurityException or NoSuchMethodException, the trace is logged
		// and pluralResources stays null; that null is what getQuantityString then receives.
		try {
			pluralResources = new PluralResources(mContext.getResources());
		}
		catch (SecurityException e) {
			ZLog.printStackTrace(e);
		}
		catch (NoSuchMethodException e) {
			ZLog.printStackTrace(e);
		}

        // Built from the same holder objects that updateSingle changes, so maintainWholeVisibility
        // sees the current state.
        partialVisibilities = new VisibilityHolder[]{respondersVisibility, answeringVisibility, observingVisibility};

	}
	
	/**
	 * Shows the switcher if any counter holder is VISIBLE and hides it otherwise. For example,
	 * with counts 0, 2 and 0, only the answering holder is VISIBLE, so the bar is shown.
	 */
	private void maintainWholeVisibility() {
		boolean shouldShow = false;
		for(int i = 0; i < partialVisibilities.length; i++) {
			if(partialVisibilities[i].getVisibility() == View.VISIBLE) {
				shouldShow = true;
				break;
			}
		}
		
		if(shouldShow) {
			ZLog.v(LOG, "Want to show whole presence bar");
			show(presenceWrapper, wholeVisibility);
		}
		else {
			ZLog.v(LOG, "Want to hide whole presence bar");
			hide(presenceWrapper, wholeVisibility);
		}
	}

	/**
	 * Checks the holder, not the view, and changes the view only when the holder is not yet
	 * VISIBLE; it then records VISIBLE.
	 */
	public void show(View v, VisibilityHolder visibilityHolder) {
		if(visibilityHolder.getVisibility() != View.VISIBLE) {
			v.setVisibility(View.VISIBLE);
			visibilityHolder.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Works like show but uses GONE, so a hidden counter or bar takes no layout space.
	 */
	public void hide(View v, VisibilityHolder visibilityHolder) {
		if(visibilityHolder.getVisibility() != View.GONE) {
			v.setVisibility(View.GONE);
			visibilityHolder.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets a counter to its plural count and shows it, or hides it when the list is empty. A
	 * separator is prepended if any earlier counter's holder is VISIBLE. For example, with
	 * responders 0, answering 2 and observing 1, answering gets no separator and observing gets
	 * one. Earlier counters must therefore be updated first in the same pass.
	 */
	private void updateSingle(List<? extends IPresentUser> people, TextView v, VisibilityHolder visibilityHolder, int stringId, VisibilityHolder... previousFields){
		boolean partial = false;
		for(int i = 0; i < previousFields.length; i++){
			if(previousFields[i].getVisibility() == View.VISIBLE){
				partial = true;
				break;
			}
		}

		int peopleSize = people.size();
		if(peopleSize > 0){
			String text = TimeHelper.getQuantityString(pluralResources, mContext, stringId, peopleSize, peopleSize);
			if(partial){
				text = SEPARATOR + text;
			}
			if(DEBUG){
				String oldText = v.getText().toString();
				ZLog.v(LOG, "Text changed from: " + oldText + " to text:" + text);
			}
			v.setText(text);
			show(v, visibilityHolder);
		}
		else {
			hide(v, visibilityHolder);
		}
	}
	/**
	 * @param updateWhat bit mask of RESPONDERS, ANSWERING and OBSERVING
	 */
	public void update(final int updateWhat) {
		((Activity)getContext()).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Runs on the UI thread because it changes views; the cast requires getContext()
				// to be an Activity.
				ModelTaskUsersCollection taskUsers = task.getTaskUsers();
				
				// Counters are updated in display order so each one sees the fresh holders of the
				// counters before it.
				if((updateWhat & RESPONDERS) == RESPONDERS){
                    updateSingle(taskUsers.getResponders(), responsesTextView, respondersVisibility, QUANTITY_RESPONDERS);
				}
				if((updateWhat & ANSWERING) == ANSWERING){
                     updateSingle(taskUsers.getAnswering(), answeringTextView, answeringVisibility, QUANTITY_ANSWERING, respondersVisibility);
				}
				if((updateWhat & OBSERVING) == OBSERVING){
                     updateSingle(taskUsers.getObserving(), observingTextView, observingVisibility, QUANTITY_OBSERVING, respondersVisibility, answeringVisibility);
				}

				// Avatars are rebuilt from all three lists whatever the mask selects.
				drawAvatars(taskUsers);
				// Runs after the counters so it reads their new holders.
				maintainWholeVisibility();
			}
		});
	}
	
	/**
	 * Clears the image row, then adds one initialised AvatarStatefulView per user: responders
	 * first with no presence status, then answering and observing users with their matching
	 * status.
	 */
	protected void drawAvatars(ModelTaskUsersCollection taskUsers) {
		imgLayout.removeAllViews();
		AvatarView avView;
		
		for(ModelUser user : taskUsers.getResponders()){
			avView = new AvatarStatefulView(mContext, user);
			avView.init();
			imgLayout.addView(avView);
		}
		
		for(ModelUserPresent user : taskUsers.getAnswering()){
			avView = new AvatarStatefulView(mContext, user, ModelUserPresenceStatus.ANSWERING);
			avView.init();
			imgLayout.addView(avView);
		}
		
		for(ModelUserPresent user : taskUsers.getObserving()){
			avView = new AvatarStatefulView(mContext, user, ModelUserPresenceStatus.OBSERVING);
			avView.init();
			imgLayout.addView(avView);
		}
	}
	
	/**
	 * Refreshes all three counters, using mask 0x0007.
	 */
	public void update(){
		this.update(RESPONDERS | ANSWERING | OBSERVING);
	}

	/**
	 * Records the visibility last applied through show or hide, defaulting to GONE, separately
	 * from the view's own state.
	 */
	class VisibilityHolder {
		private int visibility;

		public VisibilityHolder(int visibility){
			this.visibility = visibility;
		}

		public VisibilityHolder(){
			this.visibility = View.GONE;
		}

		public int getVisibility() {
			return visibility;
		}

		public void setVisibility(int visibility) {
			this.visibility = visibility;
		}
	}
}
