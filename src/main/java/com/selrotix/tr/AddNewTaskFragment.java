/*
 * Builds the screen for composing and sending a new task. The user picks a subject from a spinner
 * whose first entry is a placeholder, sets a point value, writes the body and can fill three
 * attachment layouts. The point value is clamped between the configured minimum and the smaller of
 * the configured maximum and the user's own points. addTask validates these inputs, then sendTask
 * sends either a plain request or a file upload while a progress dialog is shown. Both paths end
 * in the handlers of callback, since uploadCallback forwards to it. updateUserData replaces the
 * provisional point total and recomputes the bounds.
 */
package com.selrotix.tr;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.AttachmentsHelper;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.DialogHandler;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequest;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.DataUpload;
import com.selrotix.helpers.async.cb.BaseDataCallback2;
import com.selrotix.helpers.async.cb.BaseUploadDataCallback2;
import com.selrotix.helpers.async.cb.IDataCallback2;
import com.selrotix.helpers.async.cb.IDataUploadCallback2;
import com.selrotix.helpers.async.processors.TaskAddRequestProcessor;
import com.selrotix.helpers.async.processors.TaskAddUploadRequestProcessor;
import com.selrotix.helpers.async.wrappers.TaskAddWrapper;
import com.selrotix.model.AccountConnector;
import com.selrotix.model.ILoggedUserUpdateable;
import com.selrotix.model.ModelSubject;
import com.selrotix.model.ModelUserDetailed;
import com.selrotix.model.SubjectsSpinnerAdapter;
import com.selrotix.model.exceptions.ApiTaskAddException;
import com.selrotix.model.exceptions.ApiTaskAddValidationException;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddNewTaskFragment extends SherlockFragment implements ILoggedUserUpdateable {

	public static final String LOG = "AddNewTaskFragment";

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	private StaticDataProvider dataProvider;

	private RelativeLayout ourView;

	private Spinner subjectsSpinner; 
	private Button btnPlusPoint;
	private Button btnMinusPoint;
	private EditText pointsField;
	private EditText taskField;
	private TextView minAndMaxPoints;

	/**
	 * Kept as a double but only ever assigned whole values: 200 as a placeholder in onCreateView,
	 * then the floored total from updateUserData. It caps the points a task may cost.
	 */
	private double userPoints;

	/**
	 * Re-read from the data provider in onCreateView and on every refreshPoints call; used as the
	 * lower clamp bound and as the value clearAll restores.
	 */
	private Integer minPoints; 

	private AttachmentsHelper attHelper;

	private ProgressDialog progressDialog;
	private SherlockFragmentActivity parentActivity;
	private AccountConnector accCon;

	/**
	 * Shared result handling for both send paths; every handler dismisses progressDialog, so
	 * sendTask must create that dialog before any request starts.
	 */
	private IDataCallback2<TaskAddWrapper, ApiTaskAddException, ApiTaskAddValidationException> callback;
	private IDataUploadCallback2<TaskAddWrapper, ApiTaskAddException, ApiTaskAddValidationException> uploadCallback;
	
	/**
	 * Re-clamps the typed value whenever focus changes. Empty text counts as 0, so with min 10 and
	 * max 50 an empty field becomes 10 and 75 becomes 50.
	 */
	private View.OnFocusChangeListener onEditTextFocusChange = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			String pointsStr = pointsField.getText().toString();
			Integer actNumber = pointsStr.length() == 0 ? 0 : Integer
					.valueOf(pointsStr);
			actNumber = getNearestValidNumberOfPoints(actNumber, minPoints,
					getMaxPointsForThisTask());
			pointsField.setText(actNumber.toString());
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		mGaInstance = GoogleAnalytics.getInstance(getSherlockActivity());
		mGaTracker = mGaInstance.getDefaultTracker();

		DialogHandler.overrideContext(null);
		parentActivity = this.getSherlockActivity();
		attHelper = new AttachmentsHelper(parentActivity, this, 3);
		accCon = AccountConnector.getInstance();

		// Success shows a toast, opens the created task, resets the form, moves to the profile tab
		// and only then dismisses the dialog.
		callback = new BaseDataCallback2<TaskAddWrapper, ApiTaskAddException, ApiTaskAddValidationException>() {
			@Override
			public void onSuccess(TaskAddWrapper response) {
				DialogHandler.serveToast(parentActivity,
						getString(R.string.submitted_task));
				openTaskView(response.getTaskId());
				clearAll();
				((MainActivity) parentActivity).switchTab("profile");
				progressDialog.dismiss();
			}

			@Override
			public void onException1(ApiTaskAddException error) {
				progressDialog.dismiss();
				ZLog.e(AddNewTaskFragment.LOG, "ApiTaskAddException");
			}

			@Override
			public void onException2(ApiTaskAddValidationException error) {
				progressDialog.dismiss();
				ZLog.e(AddNewTaskFragment.LOG, "ApiTaskAddValidationException");
				// Each server validation message is shown as its own short toast.
				for (String v : error.getValidationErrors().values()) {
					Toast.makeText(parentActivity, v, Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void onUnexpectedFail(Exception error) {
				ZLog.e(AddNewTaskFragment.LOG, "Exception");
				progressDialog.dismiss();
			}

		};

		// Forwards every outcome to callback so both send paths behave the same; only progress
		// reporting belongs to this object.
		uploadCallback = new BaseUploadDataCallback2<TaskAddWrapper, ApiTaskAddException, ApiTaskAddValidationException>() {

			@Override
			public void onException2(ApiTaskAddValidationException error) {
				callback.onException2(error);
			}

			@Override
			public void onException1(ApiTaskAddException error) {
				callback.onException1(error);
			}

			@Override
			public void onSuccess(TaskAddWrapper data) {
				callback.onSuccess(data);
			}

			@Override
			public void onUnexpectedFail(Exception error) {
				callback.onUnexpectedFail(error);
			}

			// Once the uploaded size reaches the max given through setMax (for example 1000 of
			// 1000), the message switches to waiting for the server's reply.
			@Override
			public void onChange(int size) {
				progressDialog.setProgress(size);
				if (size >= progressDialog.getMax()) {
					progressDialog.setMessage(parentActivity
							.getString(R.string.waiting_for_server));
				}
			}

			@Override
			public void setMax(int max) {
				progressDialog.setMax(max);
			}

		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ourView = (RelativeLayout) inflater.inflate(R.layout.add_new_task,
				container, false);

		subjectsSpinner = (Spinner) ourView.findViewById(R.id.subjectsSpinner);
		btnPlusPoint = (Button) ourView.findViewById(R.id.buttonPointsPlus);
		btnMinusPoint = (Button) ourView.findViewById(R.id.buttonPointsMinus);
		pointsField = (EditText) ourView.findViewById(R.id.pointsField);
		taskField = (EditText) ourView.findViewById(R.id.taskField);
		minAndMaxPoints = (TextView) ourView.findViewById(R.id.textMinAndMax);

		dataProvider = StaticDataProvider.getInstance();

		minPoints = dataProvider.getMinTaskPoints();

		// Provisional total until updateUserData is called; refreshPoints computes the shown
		// bounds from it.
		userPoints = 200;
		// May call tooFewPoints at once if the total is below the minimum.
		refreshPoints();
		refreshSubjects();
		
		pointsField.setOnFocusChangeListener(onEditTextFocusChange);

		btnPlusPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pointsStr = pointsField.getText().toString();
				// An empty field counts as 0 before the step, so with min 10 a press on an empty
				// field gives 1, clamped to 10.
				Integer points = pointsStr.length() == 0 ? 0 : Integer.valueOf(pointsStr);
				points++;
				points = getNearestValidNumberOfPoints(points, minPoints,
						getMaxPointsForThisTask());
				pointsField.setText(points.toString());

			}
		});

		btnMinusPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pointsStr = pointsField.getText().toString();
				Integer points = pointsStr.length() == 0 ? 0 : Integer.valueOf(pointsStr);
				points--;
				points = getNearestValidNumberOfPoints(points, minPoints,
						getMaxPointsForThisTask());
				pointsField.setText(points.toString());

			}
		});

		// The three layouts get tags 1, 2 and 3 and are handed to attHelper in that order.
		LinearLayout linearLay1 = (LinearLayout) ourView
				.findViewById(R.id.layoutAtt1);
		linearLay1.setTag(Integer.valueOf(1));

		LinearLayout linearLay2 = (LinearLayout) ourView
				.findViewById(R.id.layoutAtt2);
		linearLay2.setTag(Integer.valueOf(2));

		LinearLayout linearLay3 = (LinearLayout) ourView
				.findViewById(R.id.layoutAtt3);
		linearLay3.setTag(Integer.valueOf(3));

		attHelper.attachLayouts(Arrays.asList(linearLay1, linearLay2,
				linearLay3));

		// Refreshes the attachment views on touch and returns false, so the touch is not consumed
		// and normal handling goes on; only linearLay1 gets this listener.
		View.OnTouchListener listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				attHelper.updateAttViews();
				return false;
			}
		};

		attHelper.updateAttViews();

		linearLay1.setOnTouchListener(listener);

		return ourView;
	}

	@Override
	public void onResume() {
		super.onResume();
		EasyTracker.getTracker().sendView(LOG);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics session start and stop follow the fragment's own start and stop.
		EasyTracker.getInstance().activityStart(parentActivity);
		EasyTracker.getTracker().sendView(LOG);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(parentActivity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
			com.actionbarsherlock.view.MenuInflater inflater) {

		inflater.inflate(R.menu.add_new_task_menu, menu);

		// The add button lives inside the menu item's action view, so its click is handled here
		// rather than through onOptionsItemSelected.
		Button addButton = (Button) menu.findItem(R.id.add_task).getActionView()
				.findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addTask();
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ZLog.e(AddNewTaskFragment.LOG, "onActivityResult");
		// Hands activity results, such as those from the camera started in firstPhoto, to the
		// attachments helper.
		attHelper.onActivityResult(requestCode, resultCode, data);
	}

	public void firstPhoto() {
		try {
			// Opens the camera for attachment slot 0; a failure is only logged.
			attHelper.fireCamera(0);
		} catch (SelrotixException e) {
			ZLog.printStackTrace(e);
			Log.e(getClass().toString(), e.getMessage(parentActivity));
		}
	}

	/**
	 * Puts default text in the body only when it is still empty, so typed text is kept.
	 */
	public void handleFirstPhoto() {
		if (taskField.getText().toString().length() == 0) {
			taskField.setText(getString(R.string.default_att_text));
		}
	}

	/**
	 * Clamps points into [min, max], testing min first. With min 10 and max 50: 5 gives 10 and 60
	 * gives 50. If max is below min (a user with fewer points than the minimum), min wins: min 10,
	 * max 8, points 9 gives 10.
	 */
	private int getNearestValidNumberOfPoints(int points, int min, int max) {
		return points < min ? min : (points > max ? max : points);
	}

	/**
	 * 
	 * @return maksymalna liczba punktow, ktore mozna wydac na zadanie w zaleznosci od
	 * 			liczby punktow posiadanych przez uzytkownika
	 */
	private int getMaxPointsForThisTask() {
		// Takes the smaller of the configured maximum and the user's points. With a configured 100
		// and 42 points the result is 42; with the placeholder 200 it is the configured value
		// whenever that is lower.
		int res = dataProvider.getMaxTaskPoints();
		ZLog.d(LOG, "userPoints: " + userPoints);
		res = res < userPoints ? res : (int)userPoints;
		return res;
	}

	/**
	 * Sprawdza czy uzytkownik ma wystarczajaco duzo punktow do dodania zadania jesli tak, to
	 * zostaje w widoku, jesli nie przekierowuje do widoku ustawiajacego domyslny (widok ogolny)
	 */
	private void refreshPoints() {
		// Reloads the minimum and shows both bounds in the label before checking whether the user
		// can afford any task.
		minPoints = dataProvider.getMinTaskPoints();
		minAndMaxPoints.setText(getString(
				R.string.min_and_max,
				minPoints,
				getMaxPointsForThisTask()));
		if (userPoints < minPoints) {
			tooFewPoints();
		}
	}

	/**
	 * Reports the minimum in an error dialog and moves to the profile tab instead of leaving the
	 * form open.
	 */
	private void tooFewPoints() {
		DialogHandler.handleError(parentActivity,
				getString(R.string.too_few_points_minimum_is) + " "
						+ minPoints);
		((MainActivity) parentActivity).switchTab("profile");
		MainActivity.setAddTaskEdited();
	}

	/**
	 * Checks run in a fixed order: subject, point bounds, current balance, body length. The first
	 * failure throws a SelrotixException holding a string resource, which the catch shows as an
	 * error dialog, and nothing is sent.
	 */
	private void addTask() {
		try {
			// Position 0 is the placeholder that refreshSubjects inserts, so it means no subject
			// was chosen.
			if (subjectsSpinner.getSelectedItemPosition() == 0) {
				throw new SelrotixException(R.string.you_have_to_choose_subject);
			}
			// An empty field reads as 0, which then fails the minimum check.
			int pointsChosen = pointsField.length() == 0 ? 0 : Integer.valueOf(pointsField.getText().toString());
			if (pointsChosen < minPoints) {
				throw new SelrotixException(R.string.too_few_points_chosen);
			}
			if (pointsChosen > getMaxPointsForThisTask()) {
				throw new SelrotixException(R.string.too_many_points_chosen);
			}
			// Also checks the detailed account's point balance when MyAccountFragment has one
			// loaded; this is separate from the cap held in userPoints.
			if (MyAccountFragment.getUserDetailed() != null
					&& MyAccountFragment.getUserDetailed().getPoints() < pointsChosen) {
				throw new SelrotixException(R.string.too_few_points_chosen);
			}
			ModelSubject chosenSubject = (ModelSubject) subjectsSpinner
					.getSelectedItem();
			int subjectId = chosenSubject.getId();
			String taskContent = taskField.getText().toString();
			// The body must fall within the provider's minimum and maximum lengths, inclusive.
			if (taskContent.length() < dataProvider.getMinBodyLength()) {
				throw new SelrotixException(R.string.task_content_is_too_short);
			} else if (taskContent.length() > dataProvider.getMaxBodyLength()) {
				throw new SelrotixException(R.string.task_content_is_too_long);
			}
			sendTask(taskContent, subjectId, pointsChosen);
			// Runs right after the send starts, not when the server replies.
			MainActivity.setAddTaskEdited();
		} catch (SelrotixException e) {
			DialogHandler.handleError(parentActivity, e.getMessage(parentActivity.getApplicationContext()));
		}
	}

	/**
	 * Builds the spinner list as a placeholder subject with id 0 followed by every subject from
	 * the provider, in the provider's order.
	 */
	private void refreshSubjects() {
		ArrayList<ModelSubject> subjectsList = new ArrayList<ModelSubject>();
		ModelSubject firstE = new ModelSubject(0, parentActivity
												.getResources()
												.getString(
														R.string.choose_subject), "");
		subjectsList.add(firstE);
		for (int i = 0; i < dataProvider.getSubjects().size(); i++) {
			ModelSubject subject = dataProvider.getSubjects().get(i);
			subjectsList.add(subject);
		}

		SubjectsSpinnerAdapter subjectsAdapter = new SubjectsSpinnerAdapter(
				parentActivity, R.layout.register_spinner_selection,
				subjectsList);
		subjectsAdapter
				.setDropDownViewResource(R.layout.subjects_spinner_element);
		subjectsSpinner.setAdapter(subjectsAdapter);
		subjectsSpinner.setPromptId(R.string.choose_subject);
	}

	private void openTaskView(int taskId) {
		Intent intent = new Intent(parentActivity, TaskViewActivity.class);
		intent.putExtra("taskId", taskId);
		startActivity(intent);
	}

	/**
	 * Resets the form after success: attachments marked unused and redrawn, body empty,
	 * placeholder subject selected, points at the minimum.
	 */
	private void clearAll() {
		attHelper.markAllUsed(false);
		attHelper.updateAttViews();
		taskField.setText("");
		subjectsSpinner.setSelection(0);
		pointsField.setText(minPoints.toString());
	}

	private void sendTask(String taskContent, int subjectId, int pointsChoosen) {
		// A new dialog is made for each send and kept in a field so that the callbacks, which run
		// later, can dismiss it.
		progressDialog = new ProgressDialog(parentActivity);
		progressDialog.setTitle(getString(R.string.loading));
		progressDialog.setMessage(getString(R.string.submitting_task));

		List<Uri> files = attHelper.getFilledFiles();
		// With no attachments, a plain request is sent behind an indeterminate spinner. Otherwise
		// a horizontal bar is shown, and uploadCallback sets its max and progress.
		if (files.isEmpty()) {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			// The message view is looked up after show(), once the dialog has built its layout.
			TextView message = (TextView) progressDialog
					.findViewById(android.R.id.message);
			message.setTextColor(Color.WHITE);

			DataRequest request = DataRequestFactory.add_task(taskContent,
					subjectId, pointsChoosen);
			TaskAddRequestProcessor processor = new TaskAddRequestProcessor();
			processor.process(request, callback);
		} else {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();

			DataUpload upload = DataRequestFactory.add_task_upload(taskContent,
					subjectId, pointsChoosen, files);
			TaskAddUploadRequestProcessor processor = new TaskAddUploadRequestProcessor();
			processor.process(upload, uploadCallback);
		}
	}

	@Override
	public void updateUserData(ModelUserDetailed user) {
		// Drops the fractional part of the point total, so 57.9 points allow at most 57.
		userPoints = (int)Math.floor(user.getPoints());
		refreshPoints();
	}

}
