/*
 * Lets a user ask for a password reminder by e-mail. The address in the field is checked for text
 * and an '@', then sent as a request built by DataRequestFactory.remindPassword and run by
 * UserRemindPasswordRequestProcessor. The button click listener drives the request, while the
 * editor listener validates on keyboard actions and clicks the button on Done, so both paths share
 * isUserMailCorrect and one request flow. The progress bar and the button state are toggled
 * together around each request, and Google Analytics tracking is started and stopped with the
 * activity lifecycle.
 */
package com.selrotix.login;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.selrotix.helpers.DialogHandler;
import com.selrotix.helpers.DrawableHelper;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequest;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.cb.BaseDataCallback1;
import com.selrotix.helpers.async.processors.UserRemindPasswordRequestProcessor;
import com.selrotix.helpers.async.wrappers.UserRemindPasswordWrapper;
import com.selrotix.model.exceptions.ApiForgotException;
import com.selrotix.tr.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class RemindPasswordActivity extends SherlockActivity
{
	public static final String LOG = "RemindPasswordActivity";

	private EditText userMailView;
	private LinearLayout progress;
	private Button remindButton;
	private InputMethodManager imm;

	/**
	 * The tracker is created in onCreate and used in onStart to send a screen view.
	 */
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private final String mGaTrackerID = "UA-XXXXXXXX-X";

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker(mGaTrackerID);
		mGaInstance.setDebug(true);

		setContentView(R.layout.remind_password);
		final ScrollView mainLayout = (ScrollView) findViewById(R.id.passwordRemind_root);
		mainLayout.setBackgroundDrawable(DrawableHelper.getBgDrawable());

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the soft keyboard hidden when the screen opens; it appears only once the user
		// focuses the field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		progress = (LinearLayout) findViewById(R.id.remind_progress);

		remindButton = (Button) findViewById(R.id.remind_doRemind);
		remindButton.setOnClickListener(new OnRemindButtonClickListener());

		userMailView = (EditText) findViewById(R.id.remind_mail);
		userMailView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
			{
				ZLog.d("OnEditorActionListener", "actionId: " + actionId + "   event: " + event);
				// Runs on every editor action, not only Done, so an invalid address is flagged as
				// soon as any action key is pressed.
				if (!isUserMailCorrect())
				{
					Log.w(LOG, "editorActionListener");
					final String msg = getResources().getString(R.string.incorrect_mail);
					userMailView.setError(msg);
				}
				else
				{
					v.setError(null);
					Log.w(LOG, "enter");
					// Only the Done action submits; other actions such as Next just clear the
					// error. performClick goes through OnRemindButtonClickListener, which
					// validates the address again.
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						Log.e(LOG, "enter correct");
						remindButton.performClick();
					}
				}
				// Returning false leaves the action unconsumed, so the framework's default
				// handling for it still runs after the click.
				return false;
			}
		});

		userMailView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event)
			{
				// Any key event clears a shown error, so it disappears once the user edits;
				// returning false lets the key still reach the field.
				if (userMailView.getError() != null)
					userMailView.setError(null);
				return false;
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// activityStart here pairs with activityStop in onStop; a screen view is sent on every
		// start, so returning to this screen counts again.
		EasyTracker.getInstance().activityStart(this);
		mGaTracker.sendView("RemindPasswordActivity");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	private boolean isUserMailCorrect()
	{

		final String username = userMailView.getEditableText().toString();
		// Accepts any non-empty text containing '@': "a@b" and even "@" pass, while "ab" and ""
		// fail. The case-insensitive comparison with "" acts only as an empty check.
		if (username == null || username.equalsIgnoreCase("") || username.indexOf("@") == -1)
			return false;
		return true;
	}

	private void startProgress()
	{
		progress.setVisibility(LinearLayout.VISIBLE);
	}

	private void stopProgress()
	{
		progress.setVisibility(LinearLayout.GONE);
	}

	private final class OnRemindButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			if (!isUserMailCorrect())
			{
				userMailView.setError(getResources().getString(R.string.incorrect_mail));
			}
			else
			{
				// Progress is shown and the button is disabled before the request, so a second tap
				// cannot start another request until a callback re-enables it.
				startProgress();
				final Button button = (Button) v;
				button.setEnabled(false);

				final String email = userMailView.getEditableText().toString();

				final DataRequest remindRequest = DataRequestFactory.remindPassword(email);
				// Every callback path re-enables the button and hides the progress. Only the
				// message differs: success tells the user to check their mail, ApiForgotException
				// reports no such user, and any other failure shows nothing.
				new UserRemindPasswordRequestProcessor().process(remindRequest, new BaseDataCallback1<UserRemindPasswordWrapper, ApiForgotException>()
				{
					@Override
					public void onSuccess(final UserRemindPasswordWrapper response)
					{
						button.setEnabled(true);
						stopProgress();
						final String msg = RemindPasswordActivity.this.getString(R.string.remind_checkMailForActivationCode);
						DialogHandler.serveToast(RemindPasswordActivity.this, msg);
					}

					@Override
					public void onException1(final ApiForgotException exception)
					{
						button.setEnabled(true);
						stopProgress();
						DialogHandler.serveToast(RemindPasswordActivity.this, RemindPasswordActivity.this.getResources().getString(R.string.no_user_remind));
					}

					@Override
					public void onUnexpectedFail(final Exception exception)
					{
						button.setEnabled(true);
						stopProgress();
					}
				});

			}
		}
	}
}
