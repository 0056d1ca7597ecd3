/*
 * Runs the account registration screen. It collects email, nick, two password entries, gender,
 * birth year, education level and acceptance of the statute. The fields are checked as the user
 * leaves each one and again all together on submit; then a register request is sent and the
 * returned auth data is stored. The private uiState field decides which view is shown: the form, a
 * statute overlay in a WebView, or a progress indicator in place of the form fields. Back and up
 * navigation step back through those states. The nested Initializator fills both spinners with a
 * prompt at position 0 and later maps the chosen education name back to a number.
 */
package com.selrotix.login;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.ActionBarHelper;
import com.selrotix.helpers.DialogHandler;
import com.selrotix.helpers.DrawableHelper;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequest;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.DataRequestTask;
import com.selrotix.helpers.async.cb.BaseDataCallback1;
import com.selrotix.helpers.async.processors.UserRegisterRequestProcessor;
import com.selrotix.helpers.async.wrappers.UserRegisterWrapper;
import com.selrotix.model.AccountConnector;
import com.selrotix.model.exceptions.ApiAccountException;
import com.selrotix.tr.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Calendar;

public class RegisterActivity extends SherlockActivity {

	public static final String LOG = "RegisterActivity";
	/**
	 * View references below are looked up once in onCreate and then shared by the listeners,
	 * validators and callbacks for the life of the activity.
	 */
	private EditText emailText;
	private EditText nickText;
	private EditText password1Text;
	private EditText password2Text;
	private Button maleButton;
	private Button femaleButton;
	private Spinner birthYearSpinner;
	private Spinner eduLevelSpinner;
	private CheckBox statuteAcceptCheckbox;
	private TextView statuteAcceptText;
	private Button doRegisterButton;
	private ViewGroup mainLayout;
	private InputMethodManager imm;
	private ScrollView primaryView;
	private LinearLayout fieldsLayout;
	private LinearLayout progressIndicator;
	/**
	 * Both overlay references stay null until showToplayer first inflates the stub, and are reused
	 * on every later display.
	 */
	private WebView statuteWebView = null; // zainicjuj przy pierwszym
											// wywolaniu statuteWebView
	private View toplayerStubInflated = null; // zainicjuj przy pierwszym
												// wywolaniu statuteWebView
	private Initializator init;
	/**
	 * Starts as null and becomes BOY, GIRL or NOTSET only through the two gender buttons;
	 * fieldsCorrect rejects every value except BOY and GIRL, so null fails validation too.
	 */
	private UserGender userGender;
	/**
	 * Guards the view-switching methods: each show or hide method only acts when the state
	 * matches, so repeated calls are harmless no-ops.
	 */
	private UiState uiState = UiState.FIELDS;

	/**
	 * Floor for the current year when building the birth-year list, so a device clock set too
	 * early still yields the same year range.
	 */
	private static final int APP_RELEASE_YEAR = 2013;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private final String mGaTrackerID = "UA-00000000-0";

	/**
	 * Toggle flags for the two gender buttons; at most one is true at a time, and pressing the
	 * active button again clears it.
	 */
	private boolean isMaleButtonPressed = false;
	
	private boolean isFemaleButtonPressed = false;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);
		ActionBarHelper.setTitle(this, R.string.activity_title_register);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Every form control is looked up under primaryView, the scroll view that showToplayer
		// hides while the statute overlay is shown.
		mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
		primaryView = (ScrollView) findViewById(R.id.register_primaryView);
		progressIndicator = (LinearLayout) findViewById(R.id.register_progress);
		fieldsLayout = (LinearLayout) primaryView.findViewById(R.id.register_fieldsLayout);
		emailText = (EditText) primaryView.findViewById(R.id.register_textEmail);
		nickText = (EditText) primaryView.findViewById(R.id.register_textNick);
		password1Text = (EditText) primaryView.findViewById(R.id.register_password1);
		password2Text = (EditText) primaryView.findViewById(R.id.register_password2);
		maleButton = (Button) primaryView.findViewById(R.id.register_maleButton);
		femaleButton = (Button) primaryView.findViewById(R.id.register_femaleButton);
		birthYearSpinner = (Spinner) primaryView.findViewById(R.id.register_spinnerBirthYear);
		eduLevelSpinner = (Spinner) primaryView.findViewById(R.id.register_spinnerEducationLevel);
		statuteAcceptCheckbox = (CheckBox) primaryView.findViewById(R.id.register_chekcboxStatuteAccept);
		statuteAcceptText = (TextView) primaryView.findViewById(R.id.register_textviewStatuteAccept);
		doRegisterButton = (Button) primaryView.findViewById(R.id.register_buttonDoRegister);

		mainLayout.setBackgroundDrawable(DrawableHelper.getBgDrawable());

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the soft keyboard closed when the screen opens, until the user taps a field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// hacks related to default password fonts
		password1Text.setTypeface(Typeface.DEFAULT);
		// The typeface is set before the transformation method, so each password field uses the
		// default font and is still masked.
		password1Text.setTransformationMethod(new PasswordTransformationMethod());
		password2Text.setTypeface(Typeface.DEFAULT);
		password2Text.setTransformationMethod(new PasswordTransformationMethod());

		// Both gender buttons start in their unpressed look, matching the false press flags and
		// the unset userGender.
		maleButton.setBackgroundResource(R.drawable.button_rounded_left);
		femaleButton.setBackgroundResource(R.drawable.button_rounded_right);
		
		// Initialize Google Analytics tracker;
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker(mGaTrackerID);

		mGaInstance.setDebug(true);

		// Triggered by the keyboard's action key. Returning false lets the default action, such as
		// moving to the next field, still run after the error is shown.
		emailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (!emailCorrect(emailText)) {
					String msg = RegisterActivity.this.getString(R.string.register_emailIncorrect);
					emailText.setError(msg);
				}
				return false;
			}

		});

		
		// Flags an invalid email when focus leaves the field; gaining focus does nothing, so an
		// existing error stays until the next check.
		emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( !hasFocus && !emailCorrect(emailText) ) {
					String msg = RegisterActivity.this.getString(R.string.register_emailIncorrect);
					emailText.setError(msg);
				}
			}
		});

		// Unlike the email handler, this one returns true to consume the action and hides the
		// keyboard itself.
		nickText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (!nickCorrect(nickText)) {
					String msg = RegisterActivity.this.getString(R.string.register_nickIncorrect);
					nickText.setError(msg);
				}
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return true;
			}

		});

		nickText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( !hasFocus && !nickCorrect(nickText)) {
					String msg = RegisterActivity.this.getString(R.string.register_nickIncorrect);
					nickText.setError(msg);
				}
			}
		});
		
		// On leaving the first password, flags a length outside 6 to 64. If the two entries now
		// match, it clears password2's error only when that error is the mismatch text, so a
		// length error there is kept.
		password1Text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( !hasFocus ) {
					
					if( !password1Length() ) {
						password1Text.setError(getString(R.string.register_passwordWrongLength));
					}
					
					if( passwordsSame() ) {
						if( password2Text.getError() != null && password2Text.getError().equals(getString(R.string.register_passwordMismatch) ) ) {
							password2Text.setError(null);
						}
					}
					
				}
			}
		});
		
		password2Text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( !hasFocus ) {
					
					validatePassword2();
					
				}
			}
		});
		
		// Uses the application context so the helper does not hold this activity; after this both
		// spinners hold a prompt at position 0.
		init = new Initializator(getApplicationContext());
		init.initializeBirthDateSpinner(birthYearSpinner);
		init.initializeEducationLevelSpinner(eduLevelSpinner);

		AdapterView.OnItemSelectedListener spinnerOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the prompt entry added by Initializator, so it is drawn in the
				// hint color; any real choice is drawn in normal text color.
				if (position == 0) {
					TextView tx = (TextView) parent.getSelectedView();
					tx.setTextColor(getResources().getColor(R.color.hintColor));
				} else {
					TextView tx = (TextView) parent.getSelectedView();
					tx.setTextColor(getResources().getColor(R.color.color_black_2));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		};

		// set onTouchListener for spinners onClick to hide keyboard
		View.OnTouchListener softInputHider = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the spinner still handle the touch and open its drop-down
				// after the keyboard is hidden.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return false;
			}
		};

		birthYearSpinner.setOnItemSelectedListener(spinnerOnItemSelectedListener);
		birthYearSpinner.setOnTouchListener(softInputHider);

		eduLevelSpinner.setOnItemSelectedListener(spinnerOnItemSelectedListener);
		eduLevelSpinner.setOnTouchListener(softInputHider);

		statuteAcceptText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					showToplayer();
			}
		});

		// Press toggles: selecting female also resets the male button's look and flag, and a
		// second press returns userGender to NOTSET.
		femaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because UserGender overrides toString, the println of userGender prints its
				// numeric code, for example 1 for GIRL.
				System.out.println("Female button isPressed (przed if) : " + femaleButton.isPressed());
				if (!isFemaleButtonPressed) {
					maleButton.setBackgroundResource(R.drawable.button_rounded_left);
					femaleButton.setBackgroundResource(R.drawable.button_rounded_right_pressed);
					userGender = UserGender.GIRL;
					isFemaleButtonPressed = true;
					isMaleButtonPressed = false;
					System.out.println(userGender);
				} else {
					femaleButton.setBackgroundResource(R.drawable.button_rounded_right);
					userGender = UserGender.NOTSET;
					isFemaleButtonPressed = false;
				}
			}
		});

		// Mirror of the female handler with BOY; only one gender can be active, and pressing it
		// again leaves none selected.
		maleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				if (!isMaleButtonPressed) {
					maleButton.setBackgroundResource(R.drawable.button_rounded_left_pressed);
					femaleButton.setBackgroundResource(R.drawable.button_rounded_right);
					userGender = UserGender.BOY;
					isMaleButtonPressed = true;
					isFemaleButtonPressed = false;
					System.out.println(userGender);
				} else {
					maleButton.setBackgroundResource(R.drawable.button_rounded_left);
					userGender = UserGender.NOTSET;
					isMaleButtonPressed = false;

				}
			}

		});

		// Submission is handled by RegistrationOnClickListener, which validates first and sends
		// only when every check passes.
		doRegisterButton.setOnClickListener(new RegistrationOnClickListener());
	}

  // Start the Google Analytics tracker on activity start;
  @Override
  public void onStart() {
    super.onStart();
    EasyTracker.getInstance().activityStart(this);
  	// Reports a view under the LOG string, so this screen is recorded as RegisterActivity.
  	mGaTracker.sendView(LOG); 
  }

  // Stop the Google Analytics tracker after activity finish;
  @Override
  public void onStop() {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }

	/**
	 * Counts characters in the raw text, inclusive bounds: 6 and 64 pass, while 5 and 65 fail.
	 */
	public boolean password1Length() {
		return password1Text.getText().length() >= 6 && password1Text.getText().length() <= 64;
	}

	public boolean password2Length() {
		return password2Text.getText().length() >= 6 && password2Text.getText().length() <= 64;
	}
	
	/**
	 * Exact, case-sensitive comparison of the two entries; two empty fields count as the same.
	 */
	public boolean passwordsSame() {
		return password2Text.getText().toString().equals(password1Text.getText().toString());
	}
	
	/**
	 * Sets at most one error, and a length error takes precedence, so a mismatch is reported only
	 * once password2 has 6 to 64 characters.
	 */
	public void validatePassword2() {
		if( !password2Length() ) {
			password2Text.setError(getString(R.string.register_passwordWrongLength));
		}
		else if( !passwordsSame() ) {
			password2Text.setError(getString(R.string.register_passwordMismatch));
		}
	}

	public static boolean emailCorrect(EditText et) {
		boolean result = false;
		String emailField = et.getEditableText().toString();
	
		if( emailField != null && !emailField.equals("") ) {
			int atSignPos = emailField.indexOf("@");
			if (atSignPos != -1 && emailField.indexOf(".", atSignPos) > atSignPos) {
				result = true;
			}
		}
		
		return result;
		
	}
	
	/**
	 * Only rejects an empty nick; whitespace or any other content passes.
	 */
	public static boolean nickCorrect(EditText et) {
		String nickField = et.getEditableText().toString();
		return ( nickField != null && !nickField.equalsIgnoreCase("") );
	}

	/**
	 * Checks fields in form order and reports only the first failure through one error dialog. For
	 * the first five checks, dismissing the dialog moves focus to the failing field. Most messages
	 * append the field name to the generic invalid-value prefix, but the password and statute
	 * checks replace the message entirely.
	 */
	private boolean fieldsCorrect() {
		boolean result = false;
		
		ZLog.i(LOG, "testing fields");

		String msg = getString(R.string.register_invalidValue) + " ";

		if( !emailCorrect(emailText) ) 
		{
			msg += getString(R.string.register_email);
			DialogHandler.handleError(this, msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					emailText.requestFocus();
				}
			});
			ZLog.i(LOG, "validation return #1");
		}
		else if (!nickCorrect(nickText)) 
		{	
			msg += getString(R.string.register_nick);
			DialogHandler.handleError(this, msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					nickText.requestFocus();
				}
			});
			ZLog.i(LOG, "validation return #2");
		}
		else if (!password1Length()) {
			msg = getString(R.string.register_passwordWrongLength);
			DialogHandler.handleError(this, msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					password1Text.requestFocus();
				}
			});
			ZLog.i(LOG, "validation return #3");
		}
		else if (!password2Length()) {
			msg = getString(R.string.register_passwordWrongLength);
			DialogHandler.handleError(this, msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					password2Text.requestFocus();
				}
			});
			ZLog.i(LOG, "validation return #4");
		}
		else if (!passwordsSame()) {
			msg = getString(R.string.register_passwordMismatch);
			DialogHandler.handleError(this, msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					password2Text.requestFocus();
				}
			});
			ZLog.i(LOG, "validation return #5");
		} 
		else if(userGender != UserGender.BOY && userGender != UserGender.GIRL) {
			
		    	Log.e("RegisterActivity","ERROR - GENDER");
		    	msg += getResources().getString(R.string.wrong_gender);
		    	DialogHandler.handleError(this, msg);
		    	ZLog.i(LOG, "validation return #6");
			
		}		
		else if(birthYearSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION || birthYearSpinner.getSelectedItemPosition() == 0) {
						
			msg += getString(R.string.register_birthYear);
			DialogHandler.handleError(this, msg);
			ZLog.i(LOG, "validation return #7");
		} 
		else if(eduLevelSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION  || eduLevelSpinner.getSelectedItemPosition() == 0) {
		
			msg += getString(R.string.register_educationLevel);
			DialogHandler.handleError(this, msg);
			ZLog.i(LOG, "validation return #8");
		} 
		else if(!statuteAcceptCheckbox.isChecked()) {
			
			msg = getString(R.string.register_youMustAcceptStatute);
			DialogHandler.handleError(this, msg);
			ZLog.i(LOG, "validation return #9");
		}
		else
		{
			ZLog.i(LOG, "fields correct!");
			result = true;
		}
		
		return result;
	}

	/**
	 * Only opens from the form state, never over the progress view. The ViewStub can be inflated
	 * once only, so the inflated view is kept and reused. A short placeholder is loaded before the
	 * regulations URL, and a tap on the overlay or the WebView closes it again.
	 */
	private void showToplayer() {
		if (uiState == UiState.FIELDS) {
			if (toplayerStubInflated == null) {
				toplayerStubInflated = ((ViewStub) findViewById(R.id.register_stub_toplayer)).inflate();
				statuteWebView = (WebView) toplayerStubInflated.findViewById(R.id._webViewStatute);
				statuteWebView.loadData("loading", "text/html", "UTF-8");
				statuteWebView.loadUrl(RequestsRouter.getEndpoint(RequestsRouter.RouterAction.STATIC_REGULATIONS_VIEW));

				View.OnClickListener hider = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideToplayer();
					}
				};

				toplayerStubInflated.setOnClickListener(hider);
				statuteWebView.setOnClickListener(hider);
			}

			// Hiding the whole scroll view, not only the fields, leaves the overlay as the only
			// visible content.
			primaryView.setVisibility(View.GONE);
			toplayerStubInflated.setVisibility(View.VISIBLE);
			uiState = UiState.TOPLAYER;
		} 
	}

	private void hideToplayer() {
		if (uiState == UiState.TOPLAYER) {
			toplayerStubInflated.setVisibility(View.GONE);
			primaryView.setVisibility(View.VISIBLE);
			uiState = UiState.FIELDS;
		} 
	}

	/**
	 * Swaps only fieldsLayout for the indicator, so the rest of primaryView stays visible during
	 * the request.
	 */
	private void showProgressIndicator() {
		if (uiState == UiState.FIELDS) {
			fieldsLayout.setVisibility(View.GONE);
			progressIndicator.setVisibility(View.VISIBLE);
			uiState = UiState.PROGRESS;
		} 
	}

	private void hideProgressIndicator() {
		if (uiState == UiState.PROGRESS) {
			progressIndicator.setVisibility(View.GONE);
			fieldsLayout.setVisibility(View.VISIBLE);
			uiState = UiState.FIELDS;
		} 
	}

	@Override
	public void onBackPressed() {
		// Each state steps back one level: the overlay and the progress view return to the form,
		// and only the form state leaves the activity. Pending requests are cancelled before
		// leaving or dropping the progress view, so no callback acts on a closed form.
		switch (uiState) {
			case FIELDS: {
				// wroc do poprzedniego layoutu
				DataRequestTask.cancelActiveTasks();
				finish();
				break;
			}
			case TOPLAYER: {
				// ukryj toplayer;
				hideToplayer();
				break;
			}
			case PROGRESS: {
				// ukryj progress (anuluj request)
				DataRequestTask.cancelActiveTasks();
				hideProgressIndicator();
				break;
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			// The action bar's up arrow is routed through onBackPressed, so it follows the same
			// per-state steps as the back key.
			case android.R.id.home:
				onBackPressed();
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private enum UiState {
		FIELDS, TOPLAYER, PROGRESS;
	}

	enum UserGender {
		/**
		 * The numeric codes are what the register request sends; getUserGender maps any code other
		 * than 1 or 2 to NOTSET, for example 7 gives NOTSET.
		 */
		GIRL(1), BOY(2), NOTSET(0);

		private int code;

		private UserGender(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}

		public static UserGender getUserGender(int code) {
			if (code == 1)
				return GIRL;
			else if (code == 2)
				return BOY;
			else if (code == 0)
				return NOTSET;
			else
				return NOTSET;
		}

		/**
		 * Returns the code, not the constant name, so printing BOY shows 2.
		 */
		@Override
		public String toString() {
			return Integer.toString(this.code);
		}

	}

	/**
	 * Holds the grade names built for the education spinner, so eduLevelToInt only works after
	 * initializeEducationLevelSpinner has run on the same instance.
	 */
	public static class Initializator {
		public static final String LOG = "RegisterActivity.Initializator";
		private Context appContext;
		private Integer[] gradesIds;  
		private String[] gradesNames;

		public Initializator(Context appContext) {
			this.appContext = appContext;
		}

		/**
		 * Fills a spinner from the gender string-array resource, using the same selection and
		 * drop-down layouts as the other spinners.
		 */
		public void initializeGenderSpinner(Spinner spinner) {
			ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(appContext, R.array.register_genderList,
					R.layout.register_spinner_selection);
			genderAdapter.setDropDownViewResource(R.layout.register_spinner_list);
			spinner.setAdapter(genderAdapter);
		}

		/**
		 * Lists years from newest to oldest after the prompt. If the clock reads before 2013,
		 * actualYear is 2013 and maxYear is 2008, so range is 2008 - 1900 + 2 = 110: slot 0 is the
		 * prompt, slot 1 is "2008" and slot 109 is "1900". The extra 1 in range is room for the
		 * prompt.
		 */
		public void initializeBirthDateSpinner(Spinner spinner) {
			int actualYear = Math.max(Calendar.getInstance().get(Calendar.YEAR), APP_RELEASE_YEAR);
			int minYear = 1900;
			int maxYear = actualYear - 5;
			int range = maxYear - minYear + 2;
			String[] years = new String[range];	

			years[0] = appContext.getString(R.string.register_birthYear);
			int i = 0;
			
			for (int year = maxYear; year >= minYear; year--)
				years[++i] = Integer.toString(year);	

			ArrayAdapter<CharSequence> birthYearAdapter = new ArrayAdapter<CharSequence>(appContext, R.layout.register_spinner_selection, years);

			birthYearAdapter.setDropDownViewResource(R.layout.register_spinner_list);
			spinner.setAdapter(birthYearAdapter);
		}

		private void populateEduLevelSpinner(Spinner spinner, String[] grades) {
			ZLog.i(LOG, "populateEduLevelSpinner()");
			ArrayAdapter<CharSequence> eduLevelAdapter = new ArrayAdapter<CharSequence>(appContext, R.layout.register_spinner_selection, grades);
			eduLevelAdapter.setDropDownViewResource(R.layout.register_spinner_list);
			spinner.setAdapter(eduLevelAdapter);
		}

		/**
		 * Builds parallel arrays one longer than the grade list: index 0 pairs the prompt with -1,
		 * and index i pairs grade i-1's name with the number i.
		 */
		public void initializeEducationLevelSpinner(Spinner spinner) {
			StaticDataProvider staticData = StaticDataProvider.getInstance();
			int gradesCount = staticData.getGrades().size(); 
			gradesNames = new String[gradesCount+1];
			gradesIds = new Integer[gradesCount+1];
		
			gradesIds[0] = -1;
			gradesNames[0] = appContext.getString(R.string.register_educationLevel);
			
			for(int i=1; i<=gradesCount; i++) {
				gradesIds[i] = i;
				gradesNames[i] = staticData.getGrades().get(i-1).getName();
			}
			populateEduLevelSpinner(spinner, gradesNames);
		}
		
		/**
		 * Looks the name up case-insensitively and returns the number stored at the same index, so
		 * the first grade in the list maps to 1 and a duplicate name resolves to its first match.
		 * Unknown text throws IllegalArgumentException.
		 */
		public int eduLevelToInt(String selectedItem) {
			for(int i=0; i<gradesNames.length; i++)
				if(gradesNames[i].equalsIgnoreCase(selectedItem))
					return gradesIds[i];
			
			throw new IllegalArgumentException("school grade not found");
		}
		
	}

	/**
	 * Runs validation, switches to the progress view, reads all values and hands the request to
	 * UserRegisterRequestProcessor, whose callback decides how the activity ends.
	 */
	private class RegistrationOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ZLog.i(LOG+ ".RegistrationOnClickListener", "register click!");

			if( !fieldsCorrect() )
				return;
			
			showProgressIndicator();
			
			String email = emailText.getEditableText().toString();
			String nick = nickText.getText().toString();
			String password = password1Text.getText().toString();
			int gender = userGender.getCode();
			// Safe to parse, since fieldsCorrect has already ruled out position 0 (the prompt
			// text) and only year strings remain.
			int birthYear = Integer.parseInt(birthYearSpinner.getSelectedItem().toString());
			int gradeId = init.eduLevelToInt((String)eduLevelSpinner.getSelectedItem());

			DataRequest registerRequest = DataRequestFactory.register(email, nick, password, gender, birthYear, gradeId);

			UserRegisterRequestProcessor requestProcessor = new UserRegisterRequestProcessor();
			requestProcessor.process(registerRequest, new BaseDataCallback1<UserRegisterWrapper, ApiAccountException>() {


				@Override
				public void onException1(ApiAccountException e) {
				    hideProgressIndicator();
				    
				    ApiAccountException.RegisterValidationErrors ve = e.getValidationErrors();

				    String nickError = ve.getNickError();
				    if( nickError != null )
					nickText.setError(nickError);

				    String emailError = ve.getEmailError();
				    if( emailError != null )
					emailText.setError(emailError);
				    
				    String passwordError = ve.getPasswordError();
				    if( passwordError != null ) {
					password1Text.setError(passwordError);
					password2Text.setError(passwordError);
				    }
				    
				}

				@Override
				public void onSuccess(UserRegisterWrapper response) {
				    // Uses &= rather than &&, so all three store calls run even after one fails,
				    // and any single false marks the whole registration as failed.
				    boolean success = true;
				    
				    // set authorization token
				    success &= AccountConnector.getInstance().setAuthToken(response.getAuthToken());

				    // set nick
				    success &= AccountConnector.getInstance().setNick(response.getAuthUser().getNick());

				    // set authorization data
				    success &= AccountConnector.getInstance().setAuthUser(response.getAuthUser());
					
				    // A partial save is undone by clearing all auth data, and the caller is told
				    // through RESULT_CANCELED.
				    if(!success) {
					// clear authorization data
					AccountConnector.getInstance().clearAuthorizationData();
					setResult(RESULT_CANCELED);
					finish();
					return;
				    }

				    
				    ZLog.i(LOG, "success - finishing activity");
				    setResult(RESULT_OK);
				    finish();
				}

				@Override
				public void onUnexpectedFail(Exception e) {
					hideProgressIndicator();
				}
				
			});

			showProgressIndicator();
		}
	}
}
