/*
 * Runs the login screen, which signs a user in with a nick and password or through Facebook and
 * then opens MainActivity. onCreate reads the launch type and an optional Config from the Intent,
 * wires the views and builds the two Facebook callbacks before any Facebook login can start. A
 * single UiState field drives which layer is visible (form, progress, missing-fields form, statute
 * overlay), and every show or hide method acts only from certain states. Results from the register
 * screen and from MainActivity come back through onActivityResult and usually finish this activity
 * with a result code.
 */
package com.selrotix.tr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selrotix.helpers.ActionBarHelper;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.DialogHandler;
import com.selrotix.helpers.DrawableHelper;
import com.selrotix.helpers.FbLoginExecutor;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequest;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.DataRequestTask;
import com.selrotix.helpers.async.IAuthResponse;
import com.selrotix.helpers.async.cb.BaseDataCallback0;
import com.selrotix.helpers.async.cb.BaseDataCallback1;
import com.selrotix.helpers.async.cb.IDataCallback1;
import com.selrotix.helpers.async.processors.FbRegisterRequestProcessor;
import com.selrotix.helpers.async.processors.UserAuthorizeRequestProcessor;
import com.selrotix.helpers.async.wrappers.FbAuthorizeWrapper;
import com.selrotix.helpers.async.wrappers.FbRegisterWrapper;
import com.selrotix.helpers.async.wrappers.UserAuthorizeWrapper;
import com.selrotix.login.RegisterActivity;
import com.selrotix.login.RemindPasswordActivity;
import com.selrotix.model.AccountConnector;
import com.selrotix.model.chats.ChatsModel;
import com.selrotix.model.exceptions.ApiFacebookException;
import com.selrotix.tr.gcm.GCMHandler;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends SherlockActivity {
	public static final String LOG = "LoginActivity";

	/**
	 * Request codes for the screens started from here; onActivityResult matches on them to choose
	 * what to do next.
	 */
	public static final int HOME_SCREEN_REQUEST_CODE = 40;
	private static final int REMIND_REQUEST_CODE = 30;
	public static final int REGISTER_REQUEST_CODE = 20;
	public static final int BACK_KEY_RESULT_CODE = 10;

	/**
	 * Intent extra key for the launch mode; onCreate compares its value with the LOGIN_TYPE_*
	 * strings below.
	 */
	public static final String LOGIN_TYPE = "login type";
	public static final String LOGIN_TYPE_NOT_AUTHORIZED = "not authorized yet";
	public static final String LOGIN_TYPE_ZADANE = "zadane";
	public static final String LOGIN_TYPE_ALREADY_AUTHORIZED = "go go HomeActivity!";
	public static final String LOGIN_TYPE_FACEBOOK = "facebook";
	public static final String LOGIN_CONFIG = "login config - bundled parameter";
	public static final String AUTH_TOKEN = "auth_token - bundled return value";
	public static final String AUTH_USER = "auth_user - bundled return value";
	public static final String NICK = "nick - bundled return value";
	public static final String PASSWORD = "password - bundled return value";

	/**
	 * Current screen state; starts as VOID and is changed only by the show/hide helpers, onCreate
	 * and onResume.
	 */
	UiState mUiState = UiState.VOID;

	/**
	 * Fills the gender and education spinners and maps an education label to its id for the
	 * Facebook missing-fields form.
	 */
	private RegisterActivity.Initializator init;

	private FrameLayout loginSwitcher;
	private RelativeLayout loginControls;
	private LinearLayout progressLayout;
	private LinearLayout fbAddInfo;
	private WebView statuteWebView = null;

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	private View toplayerStubInflated = null;

	private Button loginSubmitButton;
	private EditText nickText;
	private EditText passwordText;
	private Button loginWithFbButton;
	/**
	 * Built in onCreate before the LOGIN_TYPE_FACEBOOK check at its end, so loginWithFb never
	 * passes a null callback.
	 */
	private IDataCallback1<FbAuthorizeWrapper, ApiFacebookException> callbackAuthorize;
	private IDataCallback1<FbRegisterWrapper, ApiFacebookException> callbackRegister;

	/**
	 * Display options passed in under LOGIN_CONFIG and handed back from onBackPressed;
	 * serializable so it can travel as an Intent extra.
	 */
	public static class Config implements Serializable {
		private static final long serialVersionUID = 3864796995502388813L;
		private boolean nickEditable = false;
		private String nickValue = "";
		private boolean messageUsed = false;
		private String messageValue = null;

		public String getNickValue() {
			// Returns "" when the nick is not editable or unset, and also stores "" in the field;
			// e.g. setNickValue("abc") with nickEditable false yields "".
			if (nickEditable == false || nickValue == null) {
				nickValue = "";
			}
			return nickValue;
		}

		public String getMessageValue() {
			// Same rule as the nick: a message is only returned when messageUsed is true,
			// otherwise the stored value is reset to "".
			if (messageUsed == false || messageValue == null) {
				messageValue = "";
			}
			return messageValue;
		}

		public Config setMessageUsed(boolean aBool) {
			messageUsed = aBool;
			return this;
		}

		public Config setMessageValue(String aString) {
			messageValue = aString;
			return this;
		}

		public Config setNickEditable(boolean aBool) {
			nickEditable = aBool;
			return this;
		}

		public Config setNickValue(String aNick) {
			nickValue = aNick;
			return this;
		}

	}

	/**
	 * SHOULD_SWITCH_TO_PRIMARY and SHOULD_FINISH are deferred states, acted on in onResume after
	 * MainActivity has been shown.
	 */
	enum UiState {
		VOID, PRIMARY, FACEBOOK_COMPLETE, PROGRESS_PRIMARY, PROGRESS_FB, TOPLAYER, SHOULD_SWITCH_TO_PRIMARY, SHOULD_FINISH
	};

	/**
	 * Stores the auth data from either login path in AccountConnector and, only if every store
	 * succeeded, opens MainActivity for a result.
	 */
	private void startMainActivity(final Context callee, IAuthResponse wrapper) {
		// &= does not short-circuit, so each setter still runs after an earlier one returns false;
		// one false blocks the toast and the navigation.
		boolean success = true;
		// The Facebook id is stored only when the response carries one, as nick/password logins
		// may not.
		if (wrapper.getFbId() != null) {
			success &= AccountConnector.getInstance()
					.setFbId(wrapper.getFbId());
		}
		success &= AccountConnector.getInstance().setAuthToken(
				wrapper.getAuthToken());
		success &= AccountConnector.getInstance().setNick(
				wrapper.getAuthUser().getNick());
		success &= AccountConnector.getInstance().setAuthUser(
				wrapper.getAuthUser());

		if (success) {
			DialogHandler.serveToast(callee,
					callee.getString(R.string.authorization_succeeded));

			ZLog.d(LOG, "Start main activiy");
			Intent nextScreen = new Intent(LoginActivity.this,
					MainActivity.class);
			// GCM and the chat model are set up before MainActivity starts, using the user id just
			// stored.
			GCMHandler.registerGCM(getApplicationContext());
			ChatsModel.initialize(AccountConnector.getInstance().getAuthUser()
					.getId());
			startActivityForResult(nextScreen, HOME_SCREEN_REQUEST_CODE);
		}
	}

	/**
	 * Shows the extra-data form for a Facebook login, revealing only the spinners named in the
	 * response's missing fields, and binds the register button.
	 */
	private void handleMissingFields(FbAuthorizeWrapper wrapper) {
		final Spinner genderSpinner = (Spinner) loginSwitcher
				.findViewById(R.id.fbregister_spinnerGender);
		final Spinner eduLevelSpinner = (Spinner) loginSwitcher
				.findViewById(R.id.fbregister_spinnerEducationLevel);
		final CheckBox statuteAccept = (CheckBox) loginSwitcher
				.findViewById(R.id.fbregister_chekcboxStatuteAccept);
		final Button doRegister = (Button) loginSwitcher
				.findViewById(R.id.fbregister_buttonDoRegister);

		final TextView prompt = (TextView) loginSwitcher
				.findViewById(R.id.fbregister_prompt);

		prompt.setText(wrapper.getMessage());
		ZLog.d(LOG, "message " + wrapper.getMessage());

		// Both spinners are hidden first so a field absent from this response does not stay
		// visible from an earlier one.
		genderSpinner.setVisibility(View.GONE);
		eduLevelSpinner.setVisibility(View.GONE);

		if (wrapper.getMissingFields().contains("gender")) {
			genderSpinner.setVisibility(View.VISIBLE);
			init.initializeGenderSpinner(genderSpinner);
		}

		if (wrapper.getMissingFields().contains("grade_id")) {
			eduLevelSpinner.setVisibility(View.VISIBLE);
			init.initializeEducationLevelSpinner(eduLevelSpinner);
		}

		doRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ZLog.i(LOG, "fb add data click!");

				String msg = getString(R.string.register_invalidValue) + " ";

				try {
					List<Pair<String, String>> userProvidedFields = new ArrayList<Pair<String, String>>();

					// Visibility marks which fields were requested, so only visible spinners are
					// validated and sent.
					if (genderSpinner.getVisibility() != View.GONE) {
						final int pos = genderSpinner
								.getSelectedItemPosition();
						// Position 0 counts as nothing chosen, like INVALID_POSITION; the error
						// text appends the first gender list entry.
						if (pos == AdapterView.INVALID_POSITION || pos == 0) {
							msg += getResources().getStringArray(
									R.array.register_genderList)[0];
							throw new SelrotixException(msg);
						}
						// Gender is sent as the spinner position itself, e.g. position 2 becomes
						// "2".
						userProvidedFields
								.add(new Pair<String, String>("gender",
										Integer.toString(genderSpinner
												.getSelectedItemPosition())));
					}

					if (eduLevelSpinner.getVisibility() != View.GONE) {
						final int pos = eduLevelSpinner
								.getSelectedItemPosition();
						if (pos == AdapterView.INVALID_POSITION || pos == 0) {
							msg += getString(R.string.register_educationLevel);
							throw new SelrotixException(msg);
						}
						// The education level is sent as the id that init maps from the selected
						// label, not as the position.
						userProvidedFields
								.add(new Pair<String, String>("grade_id",
										Integer.toString(init
												.eduLevelToInt((String) eduLevelSpinner
														.getSelectedItem()))));
					}

					if (!statuteAccept.isChecked()) {
						// Here msg is replaced rather than appended, since the statute error needs
						// no field name.
						msg = getString(R.string.register_youMustAcceptStatute);
						throw new SelrotixException(msg);
					} else {
						userProvidedFields.add(new Pair<String, String>("accept_terms", "1"));
					}

					final String fbToken = Session.getActiveSession().getAccessToken();
					if (fbToken == null) {
						msg = getString(R.string.login_youMustBeLoggedToFacebook);
						throw new SelrotixException(msg);
					}

					// Returns the state to PROGRESS_FB before the request so callbackRegister's
					// hideFbProgress/hideFbProgressLater, which need that state, take effect.
					hideFbComplete();
					// register gathered data
					DataRequest request = DataRequestFactory
							.register_by_fb(userProvidedFields);
					new FbRegisterRequestProcessor().process(request,
							callbackRegister);

				} catch (SelrotixException e) {
					// Any validation failure above stops before the request and shows its message
					// in an error dialog.
					DialogHandler.handleError(LoginActivity.this,
							e.getMessage());
				}

			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ZLog.i(LOG, "onCreate");
		setContentView(R.layout.login);
		ActionBarHelper.setTitle(this, R.string.activity_title_login);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FrameLayout mainLayout = (FrameLayout) findViewById(R.id.mainLayout);
		mainLayout.setBackgroundDrawable(DrawableHelper.getBgDrawable());

		/*
		 * LOGIN_TYPE tells what this Activity start means
		 */
		String loginType = getIntent().getStringExtra(LOGIN_TYPE);

		// A missing launch type is fatal; any other unmatched value leaves mUiState at VOID.
		if (loginType == null) {
			ZLog.e(LOG, "login type is null!!!");
			throw new NullPointerException(
					"The Intent object lacks LOGIN_TYPE extra");
		} else if (loginType.equals(LOGIN_TYPE_ZADANE)) {
			// Only this launch type enables the nick/password form state; showPrimaryProgress
			// requires PRIMARY.
			mUiState = UiState.PRIMARY;
			ZLog.e(LOG, "oncreate LOGIN_TYPE_ZADANE");
		} else if (loginType.equals(LOGIN_TYPE_ALREADY_AUTHORIZED)) {
			// Already authorized users go straight to MainActivity, while the rest of onCreate
			// still builds this screen behind it.
			Intent intent = new Intent(this, MainActivity.class);

			// pass the extras on when started from a notification
			if (getIntent().getStringExtra("notification") != null) {
				intent.putExtras(getIntent());
			}
			startActivityForResult(intent, HOME_SCREEN_REQUEST_CODE);
		}

		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getDefaultTracker();

		init = new RegisterActivity.Initializator(
				getApplicationContext());

		Config viewConfig;
		// getSerializableExtra returns null when no Config was sent, so reading messageUsed throws
		// and the catch builds a default Config.
		try {
			viewConfig = (Config) getIntent().getSerializableExtra(
					LOGIN_CONFIG);
			if (viewConfig.messageUsed) {
				Toast.makeText(getApplicationContext(),
						viewConfig.getMessageValue(), Toast.LENGTH_SHORT).show();
			}
		} catch (NullPointerException e) {
			ZLog.v(LOG, "Unable to retrieve config from Intent");

			// Default: no message, editable nick, pre-filled with the nick last stored in
			// AccountConnector.
			viewConfig = new Config();
			viewConfig.setMessageUsed(false).setNickEditable(true);
			viewConfig.setNickValue(AccountConnector.getInstance().getNick());
		}

		loginSwitcher = (FrameLayout) findViewById(R.id.loginSwitcher);
		loginControls = (RelativeLayout) loginSwitcher
				.findViewById(R.id.loginControls);
		progressLayout = (LinearLayout) loginSwitcher
				.findViewById(R.id.loginLoader);
		fbAddInfo = (LinearLayout) loginSwitcher.findViewById(R.id.fbAddInfo);
		nickText = (EditText) loginSwitcher.findViewById(R.id.nickText);
		nickText.setEnabled(viewConfig.nickEditable);
		nickText.setText(viewConfig.getNickValue());
		passwordText = (EditText) loginSwitcher.findViewById(R.id.passwordText);
		// The default typeface is set before the password transformation so hidden text is drawn
		// with the same font as the nick field.
		passwordText.setTypeface(Typeface.DEFAULT);
		passwordText.setTransformationMethod(new PasswordTransformationMethod());
		loginSubmitButton = (Button) loginSwitcher
				.findViewById(R.id.loginSubmitButton);
		loginWithFbButton = (Button) loginSwitcher.findViewById(R.id.fbButton);

		/***
		 * view handling
		 */

		loginWithFbButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginWithFb();
			}
		});

		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		passwordText.setOnKeyListener(new View.OnKeyListener() {
			// Enter on the password field hides the keyboard and submits only when the nick is not
			// empty; otherwise the key is left unconsumed.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					imm.hideSoftInputFromWindow(nickText.getWindowToken(), 0);
					if (!nickText.getEditableText().toString()
							.equalsIgnoreCase("")) {
						loginSubmitButton.performClick();
						return true;
					} else {
						return false;
					}
				}
				return false;
			}
		});

		loginSubmitButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The password is copied before the field is cleared, so the request still gets it
				// while it no longer stays on screen.
				final String nick = nickText.getText().toString();
				final String password = passwordText.getText().toString();

				passwordText.setText("");
				showPrimaryProgress();
				imm.hideSoftInputFromWindow(nickText.getWindowToken(), 0);

				DataRequest request = DataRequestFactory.authorize(nick,
						password);
				new UserAuthorizeRequestProcessor().process(request,
						new BaseDataCallback0<UserAuthorizeWrapper>() {

							@Override
							public void onSuccess(UserAuthorizeWrapper wrapper) {
								// The progress layer is left up until onResume, which switches it
								// back to the form once this activity shows again.
								hidePrimaryProgressLater();
								startMainActivity(LoginActivity.this, wrapper);
							}

							@Override
							public void onUnexpectedFail(Exception e) {
								ZLog.w(LOG, "wrong user/pass");
								// A failed login hides the progress at once and shows the
								// incorrect login/password dialog.
								hidePrimaryProgress();
								DialogHandler.handleError(
										LoginActivity.this,
										getResources()
												.getString(
														R.string.incorrect_login_pass),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
							}
						});
			}
		});

		final TextView registerLink = (TextView) findViewById(R.id.login_registerLink);
		registerLink.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final Intent intent = new Intent().setClass(
						getApplicationContext(), RegisterActivity.class);
				startActivityForResult(intent, REGISTER_REQUEST_CODE);
			}
		});

		final TextView passwordRemindLink = (TextView) findViewById(R.id.login_remind_password);
		passwordRemindLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this
						.getApplicationContext(), RemindPasswordActivity.class);
				startActivityForResult(intent, REMIND_REQUEST_CODE);
			}
		});

		final TextView fbAddInfoStatuteAcceptText = (TextView) findViewById(R.id.fbregister_textviewStatuteAccept);
		// Tapping the statute text opens the statute overlay, which showToplayer allows only from
		// the missing-fields form.
		fbAddInfoStatuteAcceptText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToplayer();
			}
		});

		/* preparation for async callback */
		callbackAuthorize = new BaseDataCallback1<FbAuthorizeWrapper, ApiFacebookException>() {

			@Override
			public void onException1(ApiFacebookException ex) {
				DialogHandler.serveToast(LoginActivity.this, getResources()
						.getString(R.string.fb_connecting_error));
				hideFbProgress();
			}

			@Override
			public void onSuccess(FbAuthorizeWrapper wrapper) {
				// SUCCESS logs in; MISSING_FIELDS shows the extra-data form; other codes leave the
				// progress layer showing.
				switch (wrapper.getAuthorizeCode()) {
				case SUCCESS:
					ZLog.e(LOG, "fb id: " + wrapper.getFbId());
					hideFbProgressLater();
					startMainActivity(LoginActivity.this, wrapper);
					break;
				case MISSING_FIELDS:
					// showFbComplete must run first so the state is FACEBOOK_COMPLETE when the
					// form's button later calls hideFbComplete.
					showFbComplete();
					handleMissingFields(wrapper);
					break;
				default:
					break;
				}
			}

			@Override
			public void onUnexpectedFail(Exception e) {
				// Unexpected failures only log and return to the previous screen, without a toast.
				ZLog.e(LOG, e.getMessage());
				hideFbProgress();
			}

		};

		callbackRegister = new BaseDataCallback1<FbRegisterWrapper, ApiFacebookException>() {

			@Override
			public void onException1(ApiFacebookException ex) {
				hideFbProgress();
			}

			@Override
			public void onUnexpectedFail(Exception e) {
				hideFbProgress();
			}

			@Override
			public void onSuccess(FbRegisterWrapper wrapper) {
				// As with the nick/password path, the state becomes SHOULD_FINISH so onResume
				// finishes this activity.
				hideFbProgressLater();
				startMainActivity(LoginActivity.this, wrapper);
			}

		};

		// Facebook launch mode starts the Facebook login right away, after both callbacks exist.
		if (loginType != null && loginType.equals(LOGIN_TYPE_FACEBOOK)) {
			loginWithFb();
		}
	}

	/**
	 * Shows the progress layer and runs the Facebook login, which reports back to
	 * callbackAuthorize.
	 */
	private void loginWithFb() {
		showFbProgress();
		new FbLoginExecutor(LoginActivity.this, false)
				.execute(callbackAuthorize);
	}

	private void showFbProgress() {
		// Facebook login starts from VOID or from the nick/password form. In any other state the
		// call is ignored.
		if (mUiState == UiState.VOID || mUiState == UiState.PRIMARY) {
			mUiState = UiState.PROGRESS_FB;
			ZLog.d(LOG, "screen content changed => " + mUiState.toString());
			loginControls.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Public, and guarded so it only acts while a Facebook login is in progress.
	 */
	public void hideFbProgress() {

		if (mUiState != UiState.PROGRESS_FB) {
			ZLog.e(LOG, "mUiState != PROGRESS_FB");
			return;
		}

		// back to the nick/password form when the login started from it
		mUiState = LOGIN_TYPE_ZADANE.equals(getIntent().getStringExtra(LOGIN_TYPE)) ? UiState.PRIMARY : UiState.VOID;
		ZLog.d(LOG, "screen content change => " + mUiState.toString());
		loginControls.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);
	}

	/**
	 * Marks the screen for finishing in onResume instead of hiding the progress now.
	 */
	private void hideFbProgressLater() {
		if (mUiState == UiState.PROGRESS_FB) {
			mUiState = UiState.SHOULD_FINISH;
			ZLog.d(LOG, "screen content change => " + mUiState.toString());
		}
	}

	/**
	 * Replaces the progress layer with the missing-fields form; only valid from PROGRESS_FB.
	 */
	private void showFbComplete() {
		if (mUiState == UiState.PROGRESS_FB) {
			mUiState = UiState.FACEBOOK_COMPLETE;
			ZLog.d(LOG, "screen content change => " + mUiState.toString());
			progressLayout.setVisibility(View.GONE);
			fbAddInfo.setVisibility(View.VISIBLE);
		}
	}

	private void hideFbComplete() {
		if (mUiState == UiState.FACEBOOK_COMPLETE) {
			mUiState = UiState.PROGRESS_FB;
			ZLog.d(LOG, "screen content change => " + mUiState.toString());
			fbAddInfo.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The statute overlay is inflated from its ViewStub only on first use and reused afterwards by
	 * toggling visibility.
	 */
	private void showToplayer() {
		if (mUiState == UiState.FACEBOOK_COMPLETE) {
			mUiState = UiState.TOPLAYER;
			ZLog.d(LOG, "screen content change => " + mUiState.toString());

			if (toplayerStubInflated == null) {
				toplayerStubInflated = ((ViewStub) findViewById(R.id.login_stub_toplayer))
						.inflate();
				statuteWebView = (WebView) toplayerStubInflated
						.findViewById(R.id._webViewStatute);
				// A placeholder page is shown until the regulations endpoint finishes loading.
				statuteWebView.loadData("loading", "text/html", "UTF-8");
				statuteWebView.loadUrl(RequestsRouter.getEndpoint(RequestsRouter.RouterAction.STATIC_REGULATIONS_VIEW));

				final View.OnClickListener hider = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideToplayer();
					}
				};

				// Tapping anywhere on the overlay closes it and returns to the missing-fields
				// form.
				toplayerStubInflated.setOnClickListener(hider);
			}

			toplayerStubInflated.setVisibility(View.VISIBLE);
		}
	}

	private void hideToplayer() {
		if (mUiState == UiState.TOPLAYER) {
			mUiState = UiState.FACEBOOK_COMPLETE;
			ZLog.d(LOG, "screen content change => " + mUiState.toString());

			toplayerStubInflated.setVisibility(View.GONE);
		}
	}

	/**
	 * Method displying spinner blocking access to login view
	 */
	private void showPrimaryProgress() {
		if (mUiState == UiState.PRIMARY) {
			mUiState = UiState.PROGRESS_PRIMARY;
			ZLog.d(LOG, "screen content change => " + mUiState.toString());
			loginControls.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Method hiding spinner and showing login view again
	 */
	private void hidePrimaryProgress() {
		// Also accepts the deferred state so onResume can close the progress layer.
		if (mUiState == UiState.PROGRESS_PRIMARY
				|| mUiState == UiState.SHOULD_SWITCH_TO_PRIMARY) {
			mUiState = UiState.PRIMARY;
			ZLog.d(LOG, "screen content change => " + mUiState.toString());
			progressLayout.setVisibility(View.GONE);
			loginControls.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Method remembering to remove spinner later, in onResume()
	 */
	private void hidePrimaryProgressLater() {
		if (mUiState == UiState.PROGRESS_PRIMARY) {
			mUiState = UiState.SHOULD_SWITCH_TO_PRIMARY;
			ZLog.d(LOG, "screen content change => " + mUiState.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ZLog.e(LOG, "onActivityResult");
		// After a successful registration, GCM and chats are set up and MainActivity is started;
		// unlike startMainActivity nothing is stored in AccountConnector here.
		if (resultCode == RESULT_OK && requestCode == REGISTER_REQUEST_CODE) {

			showPrimaryProgress();
			GCMHandler.registerGCM(getApplicationContext());
			ChatsModel.initialize(AccountConnector.getInstance().getAuthUser()
					.getId());
			Intent nextScreen = new Intent(LoginActivity.this,
					MainActivity.class);
			startActivityForResult(nextScreen, HOME_SCREEN_REQUEST_CODE);

		} else if (resultCode == MainActivity.LOGOUT_RESULT_CODE
				&& requestCode == HOME_SCREEN_REQUEST_CODE) {
			setResult(MainActivity.LOGOUT_RESULT_CODE);
			finish();
		} else if (requestCode == HOME_SCREEN_REQUEST_CODE) {
			setResult(MainActivity.BACK_KEY_RESULT_CODE);
			finish();
		}

		// Facebook's login screen answers with this request code; the result is handed to the
		// active Session to finish the login.
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			Session.getActiveSession().onActivityResult(LoginActivity.this,
					requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Completes the deferred switch from progress back to the login form.
		if (mUiState == UiState.SHOULD_SWITCH_TO_PRIMARY) {
			hidePrimaryProgress();
			mUiState = UiState.PRIMARY;
			ZLog.d(LOG, "screen content change => " + mUiState.toString());
		} else if (mUiState == UiState.SHOULD_FINISH) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		ZLog.i(LOG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		// Relies on mGaTracker having been set in onCreate.
		mGaTracker.sendView("LoginActivity");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onBackPressed() {
		// Pending requests are cancelled for every state before the state decides what back does.
		DataRequestTask.cancelActiveTasks();
		switch (mUiState) {
		case VOID:
			finish();
			break;
		// Returns the typed nick in an editable Config under LOGIN_CONFIG with
		// BACK_KEY_RESULT_CODE.
		case PRIMARY:
			final Config loginConfig = new Config();
			loginConfig.setNickEditable(true).setNickValue(
					nickText.getText().toString());
			final Intent data = new Intent();

			data.putExtra(LOGIN_CONFIG, loginConfig);
			setResult(BACK_KEY_RESULT_CODE, data);

			finish();
			break;
		case FACEBOOK_COMPLETE:
		case PROGRESS_FB:
			finish();
			break;
		// During a nick/password request, back returns to the form instead of leaving; the
		// deferred states are not handled and only cancel tasks.
		case PROGRESS_PRIMARY:
			hidePrimaryProgress();
			break;
		case TOPLAYER:
			hideToplayer();
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up button behaves exactly like the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
