/*
 * Turns one notification record from JSON into fields and builds its display text as HTML on
 * demand. The enums translate the server's integer codes and icon strings into constants by
 * scanning their values, giving null for anything unknown. The constructor resolves the related
 * user once through UserDataProvider. getText() then fills the %1$s and %2$s placeholders of the
 * template with that user's nick, or the podium place, and the content. Both getText() and
 * getCreatedFormatted(Context) cache their first result in fields, so later changes to their
 * inputs are not reflected.
 */
package com.selrotix.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.TimeHelper;
import com.selrotix.helpers.ZLog;
import com.selrotix.tr.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelNotification implements Serializable {

	/**
	 * Tag passed to ZLog when getText() meets a null content.
	 */
	public static final String LOG = "ModelNotification";
	
	/**
	 * Event kinds keyed by the server's integer code, plus a flag that marks kinds the app can
	 * handle; the flag is false unless a constructor sets it.
	 */
	public static enum NotificationEvent {
		BUDDY_ACCEPT(1),
		BUDDY_REJECT(2),
		ESSAY_ACCEPTED(3, true),
		ESSAY_REJECTED(4, true),
		PRIVATE_MESSAGE(5),
		VOTE(6),
		TASK_ADD(7, true),
		TASK_DEL(8),
		TASK_WITH_TEX_ADD(9),
		BEST_RESP_ADD(11, true),
		BEST_RESP_DEL(12),
		SPECIAL_TEAM_POST_ADD(13),
		SPECIAL_TEAM_POST_DEL(14),
		USER_LOGIN(15),
		RESPONSE_ADD(16, true),
		RESPONSE_DEL(17),
		TEAM_POST_ADD(18),
		TEAM_POST_DEL(19),
		TEAM_THREAD_ADD(20),
		TEAM_THREAD_DEL(21),
		MODERATING_ACTION(22),
		ABUSE_REPORTED(23),
		TASK_ABUSE_REPORTED(23, true),
		ABUSE_WRONG(24),
		THANK(25),
		USER_THANK(25, true),		
		AWARD_ACHIEVED(26, true),
		RANKING_PODIUM(27, true),
		USER_REGISTERED(28),
		AWARD_LOST(29, true),
		BUDDY_SEND_NEW_INVITATION(30),
		TEAM_SEND_INVITATION(31),
		TEAM_ASK_FOR_JOIN_PRIV_TEAM(32),
		REMOVE_MODERATOR(33),
		ADD_MODERATOR(34, true),
		RESPONSE_SUBMIT_CORRECT(35, true),
		TEAM_MODERATOR_END(36),
		BUDDY_DEL_INVITATION(37),
		TEAM_NEW_ADMIN(38),
		TEAM_NEW_ADMIN_AFTER_DELETE(39),
		TEAM_ADD_MODERATOR(40),
		TASK_EASY_DEL_RESP(41),
		RESPONSE_DELETE(42, true),
		RESP_SCHOOL_REJECT(43),
		TASK_EXPIRED(44, true),
		TASK_DELETE(45, true),
		TASK_EDIT(46, true),
		RESPONSE_ABUSE_REPORTED(47, true),
		TASK_MARK_AS_GOOD(48, true),
		TASK_REVOKE_SPAM(49, true),
		RESPONSE_EDIT(50, true),
		RESPONSE_EDIT_TO_CORRECT(51, true),
		RESPONSE_REVOKE_SPAM(52, true),
		RESPONSE_THANK(53, true),
		RESPONSE_CONFIRM(54, true),
		DEL_MODERATOR(55, true),
		ESSAY_UNACCEPTED_REJECTED(56, true),
		RESPONSE_VERIFY(57, true),
		TASK_DELETE_OWNER(58, true),
		TASK_DELETE_RESPONDER(59, true),
		RESPONSE_DELETE_OWNER(60, true),
		RESPONSE_DELETE_ASKER(61, true),
		PROFILE_COMMENT(63, true),
		VIEW_PROFILE(64),
		WRITE_COMMENT(65),
		CLOSE_CONVERSATION(66),
		NEW_BUDDY_FROM_FB(67, true),
		BUDDY_UNBUDDY(68),
		FACEBOOK_SEND_INVITATION(69),
		RANK_ACHIEVED(70, true),
		RANK_LOST(71, true),
		SELECT_THE_BEST_RESPONSE(72, true),
		USER_SEARCH(73),
		USER_CONNECT_ACCOUNT(74),
		NOTIFICATION_ADD(75, true),
		NEW_BUDDY_ADD_YOUR_FRIEND_FROM_FB(76),
		NEW_BUDDY_ALL_YOUR_FRIEND_FROM_FB(77),
		NEW_BUDDY_SKIP_YOUR_FRIEND_FROM_FB(78),
		MOBILE_CLICK_TO_APP_STORE(79);

		private int code;
		private boolean canBeHandled;

		private NotificationEvent(int code, boolean canBeHandled) {
			this.code = code;
			this.canBeHandled = canBeHandled;
		}

		/**
		 * Events declared with only a code get canBeHandled false.
		 */
		private NotificationEvent(int code) {
			this(code, false);
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Returns the first constant in declaration order whose code matches, so the shared codes
		 * resolve to the earlier constant: 23 gives ABUSE_REPORTED rather than
		 * TASK_ABUSE_REPORTED, and 25 gives THANK rather than USER_THANK. A code with no constant,
		 * such as 10 or 62, returns null.
		 */
		public static NotificationEvent fromInt(int code) {
			for (int i=0; i<NotificationEvent.values().length; i++) {
				if (NotificationEvent.values()[i].getCode() == code) {
					return NotificationEvent.values()[i];
				}
			}			
			return null;
		}

		public boolean canBeHandled() {
			return canBeHandled;
		}
	}
	
	/**
	 * Only codes 0 and 1 map to a constant; fromInt returns null for any other code.
	 */
	public static enum NotificationType {
		USER2USER(0),
		SYSTEM(1);

		private int code;
		
		private NotificationType(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		public static NotificationType fromInt(int code) {
			for (int i=0; i<NotificationType.values().length; i++) {
				if (NotificationType.values()[i].getCode() == code) {
					return NotificationType.values()[i];
				}
			}			
			return null;
		}
	}
	
	/**
	 * fromInt returns null for any code other than 0 or 1, and the constructor passes that null
	 * through as status.
	 */
	public static enum NotificationStatus {
		NORMAL(0),
		EDIT(1);

		private int code;
		
		private NotificationStatus(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		public static NotificationStatus fromInt(int code) {
			for (int i=0; i<NotificationStatus.values().length; i++) {
				if (NotificationStatus.values()[i].getCode() == code) {
					return NotificationStatus.values()[i];
				}
			}			
			return null;
		}
	}
	
	/**
	 * Pairs the icon string sent by the server with the drawable resource that shows it.
	 */
	public static enum NotificationIcon {
		DELETE("delete", R.drawable.notification_rejected),
		EDIT("edit",R.drawable.notification_edit),
		QUESTIONMARK("questionmark", R.drawable.notification_questionmark),
		BEST("best", R.drawable.notification_best),
		TASK_EXPIRED("task-expired", R.drawable.notification_info),
		REJECTED("rejected", R.drawable.notification_rejected),
		DEL_MODERATOR("del-moderator", R.drawable.notification_del_moderator),
		DEL_AWARD("del-award", R.drawable.notification_del_award),
		ADD_AWARD("add-award", R.drawable.notification_add_award),
		ADD_MODERATOR("add-moderator", R.drawable.notification_add_award),
		ACCEPTED("accepted", R.drawable.notification_accepted),
		RANKING("ranking", R.drawable.notification_ranking);
		
		private String text;
		private int resId;
		
		private NotificationIcon(String text, int resId) {
			this.text = text;
			this.resId = resId;
		}
		
		public int getResId() {
			return resId;
		}

		public String getText() {
			return text;
		}
		
		/**
		 * Matching is exact and case-sensitive, so "Edit" or an unknown string returns null. A
		 * null argument also returns null, because equals(null) is false for every constant.
		 */
		public static NotificationIcon fromString(String code) {			
			for (int i = 0; i < NotificationIcon.values().length; i++) {
				if (NotificationIcon.values()[i].getText().equals(code)) {
					return NotificationIcon.values()[i];
				}
			}
			
			return null;
		}
	}
	
	private static final long serialVersionUID = 2724325318403290302L;
	private NotificationEvent event;
	private int id;
	/**
	 * Template from the server's text key, holding the %1$s (subject) and %2$s (content)
	 * placeholders.
	 */
	private String textOriginal;
	/**
	 * Filled template, null until the first getText() call.
	 */
	private String text;
	private String content;
	private NotificationType type;
	private NotificationStatus status;
	private Integer userId;
	private ModelUser user;
	private Integer modelId;
	private Date created;
	/**
	 * Relative-time string cached by getCreatedFormatted; null until that is first called.
	 */
	private String createdFormatted;
	private ModelType modelType;
	private List<MoreParagraph> more;
	private String warn;
	private String buttonText;
	/**
	 * Set only for RANKING_PODIUM events, and used as the subject in place of a user nick.
	 */
	private Integer place;
	private NotificationIcon typeIcon;
	private NotificationIcon classIcon;
	
	/**
	 * The subject is wrapped in bold blue and the content in grey before the text goes to
	 * Html.fromHtml.
	 */
	private final String SUBJECT_PREFIX = "<b><font color='#3F9AE8'>";
	private final String SUBJECT_SUFFIX = "</font></b>";
	private final String CONTENT_PREFIX = "<font color='#8F8E8E'>";
	private final String CONTENT_SUFFIX = "</font>";
	
	/**
	 * Accepts a JSONObject or any object whose toString() is JSON text. A null argument throws
	 * NullPointerException, which is not converted. The keys id, text, content, event,
	 * notification_type and created are required, and place is required for RANKING_PODIUM. Any
	 * JSONException becomes a SelrotixException.
	 */
	public ModelNotification(Object jsonObject) throws SelrotixException {
		// Stays null if parsing the text itself throws, which the inner catch below has to
		// survive.
		JSONObject json = null;
		try {
			if (!(jsonObject instanceof JSONObject)) {
				json = new JSONObject(jsonObject.toString());	
			} else {
				json = (JSONObject) jsonObject;
			}
			
			this.id = json.getInt("id");
			this.textOriginal = json.getString("text");
			this.content = json.getString("content");
			this.event = NotificationEvent.fromInt(json.getInt("event"));
			this.type = NotificationType.fromInt(json.getInt("notification_type"));
			// An absent status and an unknown status code both leave status null.
			this.status = json.has("status") ? NotificationStatus.fromInt(json.getInt("status")) : null;
			// A JSON null user_id counts as absent, so no user lookup happens.
			this.userId = json.has("user_id") && !json.isNull("user_id") ? json.getInt("user_id") : null;
			if (userId != null) {
				user = UserDataProvider.getInstance().getUser(userId);
			}
			// Unlike user_id, an explicit JSON null here makes getInt throw, and the failure ends
			// up as SelrotixException.
			this.modelId = json.has("model_id") ? json.getInt("model_id") : null;
			this.modelType = json.has("model_type_id") ? ModelType.fromInt(json.getInt("model_type_id")) : null;
			
			this.created = TimeHelper.dateFromString(json.getString("created"));
			
			// For podium events place is required, and a missing place fails the whole
			// constructor.
			if (event == NotificationEvent.RANKING_PODIUM) {
				this.place = json.getInt("place");
			}
			
			more = new ArrayList<MoreParagraph>();
			if (json.has("more")) {
				final JSONArray moreArray = json.getJSONArray("more");
				for (int i =0; i < moreArray.length(); i++ ) {
					// Each element of more is itself an array, and only its first object becomes a
					// paragraph. For example, [[{..}],[{..}]] yields two paragraphs, and any extra
					// objects inside an inner array are ignored.
					more.add(new MoreParagraph(moreArray.getJSONArray(i).getJSONObject(0)));
				}
			}
			// A JSON null warn leaves warn null instead of storing the text "null".
			if (json.has("warn") && !json.isNull("warn")) {
				warn = json.getString("warn");
			}
			if (json.has("button")) {
				buttonText = json.getString("button");
			}
			// The type key is separate from notification_type: it names an icon, and unknown names
			// give null.
			if (json.has("type")) {
				typeIcon = NotificationIcon.fromString(json.getString("type"));
			}
			if (json.has("class")) {
				classIcon = NotificationIcon.fromString(json.getString("class"));
			}
			
		} catch (JSONException e) {			
			ZLog.printStackTrace(e);
			// Anything thrown here, including the NullPointerException when json is still null, is
			// swallowed, so the caller always gets the SelrotixException below.
			try {
				json.toString(2);
			} catch (Exception exceptionError) {
			
			}			
			throw new  SelrotixException(R.string.exception_json);
		}
	}


	public int getId() {
		return id;
	}
	public String getContent() {
		return content;
	}
	public Date getCreated() {
		return created;
	}
	/**
	 * Returns HTML text of this notification.
	 */
	public Spanned getText() {
		// Builds the string only once; later calls reuse it even if the user's nick changes.
		if (text == null) {
			if (content == null) {
				ZLog.w(LOG, "Received null content for notification ID:"+id);
			}
			String subject ="";
			// For podium events the place is the subject, so place 2 shows a bold blue "2".
			// Otherwise the subject is the user's nick, or an empty string when no user was
			// resolved.
			if (event == NotificationEvent.RANKING_PODIUM) {
				subject = Integer.toString(place);
			} else if (getUser() != null) {
				subject = getUser().getNick();
			}
			
			// Example: template "%1$s answered: %2$s" with nick "kim" and content "ok" gives
			// "<b><font color='#3F9AE8'>kim</font></b> answered: <font color='#8F8E8E'>ok</font>".
			text = textOriginal.replace("%1$s", SUBJECT_PREFIX+subject+SUBJECT_SUFFIX).replace("%2$s", CONTENT_PREFIX+content+CONTENT_SUFFIX);
		}
		// Only the string is cached; the HTML is parsed again to a new Spanned on every call.
		return Html.fromHtml(text);
	}
	public NotificationType getType() {
		return type;
	}
	public NotificationStatus getStatus() {
		return status;
	}
	public Integer getUserId() {
		return userId;
	}
	public Integer getModelId() {
		return modelId;
	}
	
	public ModelType getModelType() {
		return modelType;
	}
	
	public List<MoreParagraph> getMore() {
		return more;
	}
	
	public ModelUser getUser() {
		return user;
	}

	public String getWarn() {
		return warn;
	}
	
	
	@Override
	public String toString() {
		// Shows the cached text, which stays null until getText() has run.
		return "ZadaneNotification [id=" + id + ", text=" + text
				+ ", content=" + content + ", type=" + type + ", status="
				+ status + ", userId=" + userId + ", modelId=" + modelId
				+ ", created=" + created
				+ ", modelType=" + modelType + "]";
	}

	public boolean hasMore() {
		// Relies on more being set to a list in the constructor, even when the JSON has no more
		// key.
		return !more.isEmpty();
	}
	public boolean isBrowseable() {
		// Both values are needed to know what to open, so a notification with only one of them is
		// not browseable.
		return modelId != null && modelType != null;
	}

	public String getCreatedFormatted(Context ctx) {
		// Computed once with the first Context given, so the "ago" text does not advance on later
		// calls.
		if (createdFormatted == null) {
			createdFormatted = TimeHelper.shortAgo(created.getTime(), ctx);
		}
		return createdFormatted;
	}


	public NotificationIcon getTypeIcon() {
		return typeIcon;
	}

	public NotificationIcon getClassIcon() {
		return classIcon;
	}

}
