/*
 * Start screen for a user who is not logged in. It checks connectivity, starts a chain of
 * singleton initializations, and then either wires the manual login, registration and Facebook
 * buttons or sends the user straight to LoginActivity when stored account settings exist.
 * initialize() runs the first stage. The public callbacks continue it: onRequestsRouterInitialized
 * starts StaticDataProvider, and onStaticDataProviderInitialized sets up the account and the
 * buttons. A logout broadcast receiver is active only between onResume and onPause, and
 * onActivityResult routes returns from settings, registration and login by request code and result
 * code.
 */
package com.selrotix.tr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.selrotix.comet.CometClient;
import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.DeviceHelper;
import com.selrotix.helpers.DialogHandler;
import com.selrotix.helpers.DrawableHelper;
import com.selrotix.helpers.PreferencesStorageHelper;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.cache.CacheFactory;
import com.selrotix.login.RegisterActivity;
import com.selrotix.model.AccountConnector;
import com.selrotix.model.InstallationInformation;
import com.selrotix.model.UserDataProvider;
import com.selrotix.model.chats.ChatsModel;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class StartNotloggedActivity extends Activity {

	/**
	 * Request code for the wireless settings screen; when that screen returns, onActivityResult
	 * runs initialize() again to recheck the network.
	 */
	private static final int INTERNET_REQUEST_CODE = 13131313;

	public static final String LOG = "StartNotLoggedActivity";

	/**
	 * Shared by every LoginActivity launch; onActivityResult never checks it and reacts to the
	 * result code alone.
	 */
	private static final int LOGIN_REQUEST_CODE = 67676767;

	private GoogleAnalytics mGaInstance;

	private Tracker mGaTracker;

	private RelativeLayout mainLayout;

	private ProgressDialog progressDialog;

	private BroadcastReceiver receiver;

	/**
	 * Stays null until LoginActivity returns with its back-key result code carrying a serialized
	 * Config, which is then attached to later manual-login intents.
	 */
	private LoginActivity.Config loginConfig = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZLog.i(LOG, "onCreate");
		this.setContentView(R.layout.start_notlogged);

		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker(getResources().getString(R.string.ga_trackingId));
		mGaInstance.setDefaultTracker(mGaTracker);

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

		// Created once here but registered only in onResume for the logout action, so it receives
		// nothing while the activity is paused.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				ZLog.e(LOG, "BroadCastReceiver");

				// Singletons are dropped only if the account settings are no longer filled when
				// the broadcast arrives.
				if (!AccountConnector.getInstance().settingsFilled(getApplicationContext())) {
					ZLog.e(LOG, "BroadCastReceiver");
					removeInstances();
				}
			}
		};

		// DrawableHelper must be ready before onResume asks it for the background drawable.
		PreferencesStorageHelper.initialize(getApplicationContext());
		DeviceHelper.initialize(getApplicationContext());
		DrawableHelper.initialize(this);

		this.initialize();

	}

	@Override
	public void onStart() {
		super.onStart();

		EasyTracker.getInstance().activityStart(this);
		mGaTracker.sendView(LOG);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onPause() {
		// Pairs with the registerReceiver call in onResume, so each resume/pause cycle registers
		// and unregisters exactly once.
		unregisterReceiver(receiver);
		ZLog.d(LOG, "onPause");
		super.onPause();
	}

	/**
	 * Returns false when there is no active network (null info) and true while a connection is
	 * still being set up.
	 */
	public boolean isOnline() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private void initialize() {

		// When offline, OK opens the wireless settings for a later recheck, and cancelling the
		// dialog with back closes the activity.
		if (!isOnline()) {

			new AlertDialog.Builder(this).setTitle(R.string.no_internet_connection_title)
					.setIcon(android.R.drawable.ic_delete)
					.setMessage(R.string.no_internet_connection_message).setCancelable(true)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),
									INTERNET_REQUEST_CODE);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(final DialogInterface dialog) {
							finish();
						}
					}).show();

		} else {
			try {

				// Runs in this order; if one step throws SelrotixException, the later ones are
				// skipped and only an error dialog is shown.
				InstallationInformation.initialize(getApplicationContext());
				DataRequestFactory.initialize(getApplicationContext());
				CometClient.initialize(getApplicationContext());
				CacheFactory.initialize(getApplicationContext());
				RequestsRouter.initialize(this);

			} catch (final SelrotixException e) {
				ZLog.e(LOG, "error initialize");
				DialogHandler.handleError(this, e.getMessage(getApplicationContext()));
			}
		}
	}

	/**
	 * Clears the singletons so the next initialize() builds fresh ones; called on the logout
	 * broadcast and on the logout result code.
	 */
	private void removeInstances() {
		ZLog.d(LOG, "removingInstances");
		InstallationInformation.removeInstance();
		DataRequestFactory.removeInstance();
		CometClient.removeInstance();
		StaticDataProvider.removeInstance();
		RequestsRouter.removeInstance();
		AccountConnector.removeInstance();
		UserDataProvider.removeInstance();
		CacheFactory.removeInstance();
		ChatsModel.removeInstance();
	}

	/**
	 * Indeterminate and not cancelable; each call replaces the stored dialog reference.
	 */
	public void onBackgroundRequestStarted(final int stringResId) {
		progressDialog = ProgressDialog.show(this, getString(R.string.loading),
				getString(stringResId), true, false);
	}

	/**
	 * Safe to call when no dialog was ever shown or it is already closed.
	 */
	public void onBackgroundRequestCompleted() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void onRequestsRouterInitialized() {
		StaticDataProvider.initialize(this);
	}

	public void onStaticDataProviderInitialized() {

		AccountConnector.initialize(getApplicationContext());
		UserDataProvider.getInstance();

		final boolean authDone = AccountConnector.getInstance().settingsFilled(
				getApplicationContext());

		// With stored settings, LoginActivity is launched immediately, but the buttons below are
		// still wired for when the user comes back.
		if (authDone) {
			startLoginActivity();
		}

		View loginLink = findViewById(R.id.login);
		loginLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent loginIntent = new Intent(StartNotloggedActivity.this, LoginActivity.class);
				loginIntent.putExtra("login type", "zadane");
				if (loginConfig != null) {
					loginIntent.putExtra("login config - bundled parameter", loginConfig);
				}
				startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
			}
		});
		final View registerLink = findViewById(R.id.register);
		registerLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
				// Uses LoginActivity's register code so the register branches in onActivityResult
				// match this launch.
				startActivityForResult(intent, LoginActivity.REGISTER_REQUEST_CODE);
			}
		});

		Button fbButton = (Button) findViewById(R.id.fbButton);
		fbButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartNotloggedActivity.this, LoginActivity.class);
				intent.putExtra("login type", "facebook");
				startActivityForResult(intent, LOGIN_REQUEST_CODE);
			}
		});
	}

	private void startLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		// The original extras are copied only when the launching intent carries a "notification"
		// extra.
		if (getIntent() != null && getIntent().getStringExtra("notification") != null) {
			intent.putExtras(getIntent());
		}
		intent.putExtra("login type", "go go HomeActivity!");
		// Requires AccountConnector to already hold an authenticated user, since its id seeds
		// ChatsModel.
		ChatsModel.initialize(AccountConnector.getInstance().getAuthUser().getId());
		startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The background is reapplied on every resume, not only at creation.
		mainLayout.setBackgroundDrawable(DrawableHelper.getBgDrawable());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selrotix.helpers.async.cb.ACTION_LOGOUT");
		registerReceiver(receiver, intentFilter);
		ZLog.i(LOG, "onResume");
	}

	@Override
	protected void onDestroy() {
		ZLog.i(LOG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ZLog.e(LOG, "onActivityResult");

		// The request-code checks here and the result-code checks below run independently, so one
		// result can trigger a branch from each group.
		if (requestCode == LoginActivity.REGISTER_REQUEST_CODE && resultCode == RESULT_OK) {
			startLoginActivity();
		} else if (requestCode == LoginActivity.REGISTER_REQUEST_CODE && resultCode == RESULT_CANCELED) {
			// A cancelled registration falls back to manual login, reusing any saved Config.
			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.putExtra("login type", "zadane");
			if (loginConfig != null) {
				loginIntent.putExtra("login config - bundled parameter", loginConfig);
			}
			startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
		} else if (requestCode == INTERNET_REQUEST_CODE) {
			initialize();
		}

		// Logout tears down the singletons and restarts the whole initialization chain in this
		// same activity.
		if (resultCode == MainActivity.LOGOUT_RESULT_CODE) {
			ZLog.e(LOG, "LOGOUT_RESULT_CODE");
			removeInstances();
			initialize();
		} else if (resultCode == MainActivity.BACK_KEY_RESULT_CODE) {
			// Back from the main screen ends the whole app process, not only this activity.
			android.os.Process.killProcess(android.os.Process.myPid());
			finish();
		} else if (resultCode == LoginActivity.BACK_KEY_RESULT_CODE) {
			// Expects a non-null result intent; the saved Config is attached to later manual-login
			// launches.
			loginConfig = (LoginActivity.Config) data
					.getSerializableExtra("login config - bundled parameter");
		}
	}

}
