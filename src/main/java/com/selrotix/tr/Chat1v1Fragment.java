/*
 * Shows a one-to-one chat with the user passed in the fragment arguments and sends messages and
 * typing notifications through the CometClient singleton. Outgoing text is stored in ChatsModel
 * and emitted, while the conversation this fragment listens on delivers messages to
 * onMessageAdded, which moves to the UI thread and either appends a row or merges the text into
 * the previous row. Typing state flows both ways: keystrokes emit START and a timer later emits
 * STOP, while TypingHandler receives the partner's typing events and toggles the indicator line.
 * onCreate must run before onCreateView, and onDestroy undoes the registrations made in both.
 */
package com.selrotix.tr;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selrotix.comet.BaseEventHandler;
import com.selrotix.comet.CometClient;
import com.selrotix.comet.IEventHandler;
import com.selrotix.comet.model.privatemessage.PrivateMessageType;
import com.selrotix.comet.model.privatemessage.PrivateMessageTypingStatus;
import com.selrotix.comet.model.privatemessage.Receive;
import com.selrotix.comet.model.privatemessage.Send;
import com.selrotix.helpers.ActionBarHelper;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.TimeHelper;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.AccountConnector;
import com.selrotix.model.IUser;
import com.selrotix.model.ModelUser;
import com.selrotix.model.ModelUserAuth;
import com.selrotix.model.UserDataProvider;
import com.selrotix.model.chats.ChatConversation;
import com.selrotix.model.chats.ChatMessage;
import com.selrotix.model.chats.ChatsModel;
import com.selrotix.ui.AvatarView;
import com.selrotix.ui.ShowmoreableScrollView;
import com.selrotix.ui.TimeTextView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

public class Chat1v1Fragment extends SherlockFragment implements
		ChatConversation.OnMessageListener {

	/**
	 * Listens to "private.receive" events for the whole fragment lifetime, from its registration
	 * in onCreate until onDestroy unregisters it.
	 */
	private class TypingHandler extends BaseEventHandler implements IEventHandler {
		public static final String LOG = "TypingHandler";

		public TypingHandler() {
			super("private.receive");
		}

		@Override
		public void handleEvent(String eventName, Object data) {
			try {
				Receive received = new Receive(data);

				// Only TYPING packets matter here; other private message types pass through
				// without touching this screen.
				if (received.getType() != PrivateMessageType.TYPING) {
					ZLog.d(
							LOG,
							"Getting away without TYPING, probably handled in chats model");
					return;
				}
				// Typing events from anyone other than this conversation's user are ignored, so
				// another chat partner's typing never shows here.
				if (received.getFrom() == conversation.getUserId())
					changeOtherUserTyping(received.getTypingStatus());

			} catch (SelrotixException e) {
				// A payload that Receive cannot parse only prints its stack trace, and the
				// indicator keeps its current state.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Scheduled by onMeTyping to fire 3 seconds after the latest keystroke and run on the Timer's
	 * own thread. It sends STOP to msgTo and resets myTypingStatus, so the next keystroke emits
	 * START again.
	 */
	private class TypingStopTask extends TimerTask {
		@Override
		public void run() {
			final PrivateMessageTypingStatus type = PrivateMessageTypingStatus.STOP;

			final Send pm = new Send(msgTo, type);
			CometClient.getInstance().emit(pm);

			myTypingStatus = PrivateMessageTypingStatus.STOP;
		}
	}

	public static final String LOG = "Chat1v1Fragment";

	/**
	 * Bodies shorter than this, such as a single character, are rejected by the send button with a
	 * toast.
	 */
	private static final int MIN_LENGTH = 2;
	/**
	 * Milliseconds. Consecutive messages from the same author that arrive less than this far apart
	 * are merged into one row by addMessage.
	 */
	private static final long MERGE_LIMIT = 15000; // 15 seconds
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private ModelUser user;
	private int msgTo;
	private int msgFrom;
	private SherlockFragmentActivity parentActivity;
	private LayoutInflater mInflater;
	private EditText msgBodyText;
	private TextView isTypingText;
	private Button sendButton;
	private TableLayout messagesLayout;
	private ChatConversation conversation;
	private ModelUserAuth me;
	private View ourView;
	private ShowmoreableScrollView scrollView;
	/**
	 * Timestamp of the newest shown message. Together with lastAuthor, lastTime and lastMessage it
	 * forms the merge state that addMessage reads and updates; lastTime and lastMessage point at
	 * views inside the newest row.
	 */
	private long lastMessageTime = 0l;
	private ActionBar actionBar;
	/**
	 * 0 means no row has been added yet, so the next message always gets its own row.
	 */
	private int lastAuthor;
	private TimeTextView lastTime;
	private TextView lastMessage;

	/**
	 * Replaced on every keystroke; the previous Timer is cancelled first, so only the latest stop
	 * task stays pending.
	 */
	private Timer typingStopTimer = null;
	private static final long TYPING_STOP_TIMEOUT = 3000;

	private TypingHandler typingHandler;

	/**
	 * What this side last announced to the partner. START is sent only on the change from STOP.
	 */
	private PrivateMessageTypingStatus myTypingStatus = PrivateMessageTypingStatus.STOP;

	/**
	 * Created in onCreate on the main thread. Callbacks post through it so that their view changes
	 * run on that thread.
	 */
	private Handler uiHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentActivity = getSherlockActivity();

		// The partner's id becomes the recipient of every packet sent here, and the logged-in
		// user's id is stamped as the sender of local messages.
		user = (ModelUser) getArguments().getSerializable(
				"com.selrotix.account.ZadaneUser");
		msgTo = user.getId();
		me = AccountConnector.getInstance().getAuthUser();
		msgFrom = me.getId();

		// Set the title bar to the user's nick

		ActionBarHelper.setTitle(parentActivity,
				new StringBuilder().append(user.getNick()).append(" ")
						.append(parentActivity.getString(R.string.activity_title_chat1v1_suffix))
						.toString());

		// onDestroy removes this fragment from this same conversation's listener list, so the
		// instance has to stay the one in use.
		conversation = ChatsModel.getInstance().getOrCreateConversation(msgTo); // conversation
																				// is
																				// instantly
																				// created
		typingHandler = new TypingHandler(); // for handling typing of the
												// other user
		CometClient.getInstance().registerEventHandler(typingHandler);
		uiHandler = new Handler();

		mGaInstance = GoogleAnalytics.getInstance(parentActivity);
		mGaTracker = mGaInstance.getDefaultTracker();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(parentActivity);
		mGaTracker.sendView(LOG);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(parentActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept because addMessage inflates rows long after this call returns.
		mInflater = inflater;

		ourView = inflater.inflate(R.layout.tab_chat1v1, container, false);
		isTypingText = (TextView) ourView.findViewById(R.id.chatTextIsTyping);
		msgBodyText = (EditText) ourView.findViewById(R.id.msgBody);
		sendButton = (Button) ourView.findViewById(R.id.msgSendButton);
		messagesLayout = (TableLayout) ourView
				.findViewById(R.id.friendsChatLayout);
		scrollView = (ShowmoreableScrollView) ourView
				.findViewById(R.id.chatScrollView);
		scrollView.setParentActivity(parentActivity);

		scrollView
				.setOnSizeChangedListener(new ShowmoreableScrollView.OnSizeChangedListener() {

					@Override
					public void onSizeChanged(int w, int h, int oldw, int oldh) {
						// Any resize re-pins the scroll position to the last message.
						scrollToBottom();
					}
				});

		// Placeholder text only. changeOtherUserTyping replaces it with the partner's nick before
		// showing the line.
		isTypingText.setText("Balrog pisze...");

		// always show, changed on typing

		lastMessageTime = System.currentTimeMillis();
		// A recreated view starts with an empty table. Resetting the merge state here stops the
		// first message from merging into a row of the discarded view, and it must happen before
		// the listener registration below adds rows.
		lastAuthor = 0;

		actionBar = parentActivity.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		/* Initialize the consversation on the GUI level */
		conversation.addOnMessageListenerAndRefresh(this);

		// Send button listener
		sendButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// When the comet connection is not authorized, nothing is stored or sent; the text
				// stays in the box and an I/O error toast is shown.
				final boolean isAuthorized = CometClient.getInstance()
						.isAuthorized();
				if (!isAuthorized) {
					Toast.makeText(
							parentActivity,
							parentActivity.getResources().getString(
									R.string.exception_io), Toast.LENGTH_SHORT)
							.show();
					return;
				}
				final String msgBody = msgBodyText.getText().toString();
				if (msgBody.length() < MIN_LENGTH) {
					Toast.makeText(parentActivity,
							getString(R.string.chat_too_short_message),
							Toast.LENGTH_SHORT).show();
				} else {
					// The message is stored locally with this user as sender and then emitted to
					// the partner.
					Send pm = new Send(msgTo, msgBody);
					ChatMessage msg = new ChatMessage(pm, msgFrom);
					ChatsModel.getInstance().addMessage(msg);
					CometClient.getInstance().emit(pm);
					// Clearing fires afterTextChanged with empty text, which sends no typing
					// event.
					msgBodyText.setText("");
				}
			}
		});

		msgBodyText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Scrolling before each edit keeps the latest messages in view while typing.
				scrollToBottom();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text, as after sending or deleting everything, does not count as typing.
				if (s.length() != 0) {
					onMeTyping();
				}
			}
		});

		return ourView;
	}

	/**
	 * Called on each non-empty edit. Example: keystrokes at 0 s, 1 s and 2 s emit START once, at 0
	 * s. Each call cancels the pending timer and schedules a new one, so STOP goes out at about 5
	 * s, 3 s after the last keystroke.
	 */
	private void onMeTyping() {
		if (myTypingStatus == PrivateMessageTypingStatus.STOP) {
			final PrivateMessageTypingStatus type = PrivateMessageTypingStatus.START;

			final Send pm = new Send(msgTo, type);
			CometClient.getInstance().emit(pm);
			myTypingStatus = type;
		}

		if (typingStopTimer != null) {
			typingStopTimer.cancel();
		}
		typingStopTimer = new Timer();
		typingStopTimer.schedule(new TypingStopTask(), TYPING_STOP_TIMEOUT);

	}

	/**
	 * May be called off the main thread by TypingHandler, so the view change is posted to
	 * uiHandler. START shows the partner's nick followed by the is_typing string, STOP hides the
	 * line, and any other value changes nothing.
	 */
	private void changeOtherUserTyping(
			final PrivateMessageTypingStatus typingStatus) {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				switch (typingStatus) {
				case START:
					isTypingText.setText(new StringBuilder()
							.append(conversation.getUser().getNick())
							.append(" ")
							.append(parentActivity.getString(R.string.is_typing))
							.toString());
					isTypingText.setVisibility(View.VISIBLE);
					break;
				case STOP:
					isTypingText.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Conversation callback. The row work is posted to uiHandler because addMessage inflates and
	 * edits views.
	 */
	@Override
	public void onMessageAdded(final ChatConversation conversation,
			final ChatMessage message) {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				addMessage(message);
			}
		});
	}

	private void addMessage(final ChatMessage pm) {
		if (pm.getFrom() != me.getId()) {
			// current conversation with me from someone else, message has
			// arrived - typing has stopped
			changeOtherUserTyping(PrivateMessageTypingStatus.STOP);
		}

		ZLog.d(LOG,
				"new privateMessage, from: " + Integer.toString(pm.getFrom())
						+ ", to: " + Integer.toString(pm.getTo()) + ", me: "
						+ me.getId());

		// If last message from the same user and not timed out
		if (lastAuthor != 0 && lastAuthor == pm.getFrom()
				&& pm.getTs() - MERGE_LIMIT < lastMessageTime) {
			// Merge case. Example: previous message at ts 100000 from the same author, new one at
			// 110000: 110000 - 15000 = 95000 < 100000, so the body is appended on a new line and
			// the row's time updated. A message at 120000 gives 105000, which is not less, so it
			// starts a new row. lastMessageTime moves forward on each merge, so a steady stream
			// keeps merging.
			lastMessageTime = pm.getTs();
			String text = lastMessage.getText().toString();
			text += "\n";
			text += pm.getBody();
			lastMessage.setText(text);
			lastTime.setText(TimeHelper.shortAgo(pm.getTs(), parentActivity));
			lastTime.setCreatedTime(pm.getTs());
		} else {
			int resourceId;
			IUser talkingUser;
			// Inflating correct layout
			if (pm.getFrom() == me.getId()) {
				// Own messages use the left layout with the logged-in user; the partner's messages
				// use the right layout, with the sender looked up in UserDataProvider by id.
				resourceId = R.layout.chat_message_left;
				talkingUser = me;
			} else {
				resourceId = R.layout.chat_message_right;
				talkingUser = UserDataProvider.getInstance().getUser(
						Integer.valueOf(pm.getFrom()));
			}
			final RelativeLayout row = (RelativeLayout) mInflater.inflate(
					resourceId, null, false);

			// Setting values
			final String nick = talkingUser.getNick();
			// Records the author for the next merge check.
			lastAuthor = talkingUser.getId();

			// Fetching values
			AvatarView av = (AvatarView) row.findViewById(R.id.chat_avatar);
			av.fill(talkingUser);

			TextView chat_nick = (TextView) row.findViewById(R.id.chat_nick);
			TimeTextView chat_time = (TimeTextView) row
					.findViewById(R.id.chat_time);
			TextView chat_message = (TextView) row
					.findViewById(R.id.chat_message);

			chat_nick.setText(nick);
			chat_time.setText(TimeHelper.shortAgo(pm.getTs(), parentActivity));
			chat_time.setCreatedTime(pm.getTs());
			chat_message.setText(pm.getBody());

			// Merge things
			lastMessageTime = pm.getTs();
			lastMessage = chat_message;
			lastTime = chat_time;

			messagesLayout.addView(row);
		}
		// Runs after both the merge case and the new-row case.
		scrollToBottom();
	}

	/**
	 * Each message goes through the same merge logic in order, so adjacent messages from one
	 * author may end up in a single row.
	 */
	public void addMessages(Collection<ChatMessage> messages) {
		for (ChatMessage msg : messages) {
			addMessage(msg);
		}
	}

	/**
	 * Deferred with post so the scroll runs after the current UI work, letting rows just added
	 * count toward the scroll range.
	 */
	public void scrollToBottom() {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(ShowmoreableScrollView.FOCUS_DOWN);
			}
		});
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		// Undoes the handler registration from onCreate and the listener registration from
		// onCreateView; otherwise the singletons would keep calling into this destroyed fragment.
		CometClient.getInstance().unregisterEventHandler(typingHandler);
		conversation.getMessageListeners().remove(this);
	}
}
