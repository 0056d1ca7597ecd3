/*
 * Builds and posts status-bar notifications for pushed events. newMessage, newTaskResponse and
 * newNotification parse or prepare the payload, bump static counters and pass the texts to
 * showNotification. showNotification applies the user's preferences, wires the tap and dismiss
 * intents and posts through NotificationManager. The counters and author list build the summary
 * text across calls, so messages collapse into one notification whose text grows with each arrival
 * until resetCounters clears them. The last context, the plural helper and the style detector are
 * also kept in static fields shared by all calls.
 */
package com.selrotix.tr.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.ModelUser;
import com.selrotix.tr.MainActivity;
import com.selrotix.tr.R;
import com.selrotix.helpers.TimeHelper;
import com.seppius.i18n.plurals.PluralResources;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler {

	public static final String LOG = "NotificationHandler";

	public static final String JSON_TAG_SENDER = "sender";
	public static final String JSON_TAG_TASKID = "taskId";
	public static final String JSON_TAG_GENDER = "gender";
	public static final String JSON_TAG_NICK = "nick";
	public static final String JSON_TAG_AVATAR = "avatar";
	public static final String JSON_TAG_CONTENT = "content";
	public static final String JSON_TAG_RESPONDER_NICK = "responderNick";
	public static final String JSON_TAG_RESPONDER_GENDER = "responderGender";

	/**
	 * Only used to pick preference keys and the suppression rule; fromInt returns null when no
	 * constant carries the given code.
	 */
	private static enum NotificationType {
		PRIVATE_MESSAGE(0), NEW_RESPONSE(1), NEW_NOTIFICATION(2);
		private int code;

		NotificationType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static NotificationType fromInt(int code) {
			for (int i = 0; i < NotificationType.values().length; i++)
				if (NotificationType.values()[i].getCode() == code)
					return NotificationType.values()[i];
			return null;
		}
	}

	/**
	 * Each preference is read with a default of true, so a missing setting means notify, sound and
	 * vibrate.
	 */
	private static final String KEY_NOTIF_MESS = "send_notification_about_message";
	private static final String KEY_SOUND_MESS = "send_sound_notification_about_message";
	private static final String KEY_VIB_MESS = "send_vibration_notification_about_message";

	private static final String KEY_NOTIF_NOTIF = "send_notification_about_notification";
	private static final String KEY_SOUND_NOTIF = "send_sound_notification_about_notification";
	private static final String KEY_VIB_NOTIF = "send_vibration_notification_about_notification";

	/**
	 * Task responses have sound and vibration keys but no on/off key, so showNotification never
	 * suppresses them.
	 */
	private static final String KEY_SOUND_RESP = "send_sound_notification_about_task";
	private static final String KEY_VIB_RESP = "send_vibration_notification_about_task";

	// Identyfikatory powiadomień
	public static final int ID_DIFFERENT = 0;
	/**
	 * Fixed ids make a new notification of the same kind replace the previous one; task responses
	 * instead add their counter to ID_NEW_TASK_RESP.
	 */
	public static final int ID_NEW_MESSAGE = 1;
	public static final int ID_NEW_INVITATION = 2;
	public static final int ID_NEW_NOTIFICATION = 3;
	public static final int ID_NEW_TASK_RESP = 4;

	// Liczba nowych odpowiedzi na zadania
	public static int NUM_OF_TASK_RESP = 0;

	// Liczba nowych powiadomień
	public static int NUM_OF_NOTIFICATIONS = 0;

	// Licznik nieprzeczytanych wiadomości, wykorzystywane przy wyświetlaniu powiadomieńa prywatnych wiadomościach
	public static int UNREAD_MESSAGES_COUNT = 0;

	// Tutaj zapisujemy autorów ostatnich wiadomości, potrzebne przy wyświetlaniu tekstu w powiadomieniach
	@SuppressWarnings("deprecation")
	public static List<String> AUTHORS_LIST = new ArrayList<String>(3);

	// Tutaj przechowujemy adres avatara pierwszej nieprzeczytanej wiadomości
	public static String CURRENT_MESSAGE_AVATAR = "";

	/**
	 * Last context passed in by any public method; showNotification and the builders store it
	 * first and then read it.
	 */
	private static Context cont;

	/*
	 * Obiekt 'pluralResources' wykorzystywany jest do tłumaczenia form
	 * liczebnikow recznie na jezyk polski
	 */
	private static PluralResources pluralResources;

	/*
	 * NotificationStyleDiscover wykrywa jaki styl powiadomienia(szary,czarny)
	 * jest obecnie uzywany i przechowuje informację o kolorach.
	 */

	private static NotificationStyleDiscover notificationStyleDiscover;

	/**
	 * Returns without posting when the type's on/off preference is false. With no avatarURL it
	 * uses the standard layout; otherwise it fills the custom notification_custom layout with the
	 * avatar fetched over HTTP, the title, the text and the current time, coloured to match the
	 * detected system notification style. ID serves as both the notification id and the
	 * PendingIntent request code, so repeating an ID replaces both the shown notification and the
	 * extras of its tap intent.
	 */
	@SuppressWarnings("deprecation")
	public static void showNotification(int ID, Context context, String tickerText, String contextTitle,
			String contextText, Class<?> toShow, Bundle bundle, String avatarURL, NotificationType type) {

		cont = context;

		// Created once, on the application context, and reused by later calls.
		if (notificationStyleDiscover == null)
			notificationStyleDiscover = new NotificationStyleDiscover(context.getApplicationContext());

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cont);
		boolean notif_mess = sp.getBoolean(KEY_NOTIF_MESS, true);
		boolean notif_notif = sp.getBoolean(KEY_NOTIF_NOTIF, true);

		// Only private messages and generic notifications can be suppressed; a NEW_RESPONSE always
		// passes.
		if (!((type == NotificationType.PRIVATE_MESSAGE && !notif_mess) || (type == NotificationType.NEW_NOTIFICATION && !notif_notif))) {
			ZLog.d(LOG, "Próba pokazania: tickerText: " + tickerText + " contextTitle: " + contextTitle + " contextText: "
					+ contextText);

			// Pobieramy managera powiadomień z systemu
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

			int icon = R.drawable.logo;
			@SuppressWarnings("deprecation")
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			// Nadajemy flagi:
			addFlagsToNotification(notification, type, sp);
			// wychodzi z powiadomienia:
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// I zapisuje intenta z danymi
			Intent notificationIntent = new Intent(context, toShow);

			// The "notification" extra is written into the caller's own bundle before it is copied
			// into the intent.
			if (bundle != null) {
				// Dopisujemy dodatkowe info, że z notyfikacji
				bundle.putString("notification", "gcm");

				notificationIntent.putExtras(bundle);

				ZLog.d(LOG, "tytul: " + contextTitle + ", notificationIntent: "
						+ Integer.toString(notificationIntent.hashCode()));
				for (String key : bundle.keySet()) {
					ZLog.d(LOG, "ZAWARTOSC BUNDLE: " + key + " => " + bundle.get(key).toString());
				}
			}

			ZLog.d(LOG, "showNotification: " + notificationIntent.toString());
			// fragment stosu intentów za którym będzie siedziała aplikacja
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// FLAG_UPDATE_CURRENT swaps in the new extras when a pending intent with the same
			// request code already exists.
			PendingIntent contentIntent = PendingIntent.getActivity(context, ID, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			if (avatarURL == null) {
				// Ustawiamy info, które wyświetli się po otworzeniu powiadomienia
				notification.setLatestEventInfo(context, contextTitle, contextText, contentIntent);
			} else {
				RemoteViews contentView = new RemoteViews(cont.getPackageName(), R.layout.notification_custom);
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				Date date = new Date();
				String stringDate = sdf.format(date);
				// Strips a leading zero from the hour, so "09:05" is shown as "9:05".
				if (stringDate.charAt(0) == '0')
					stringDate = stringDate.substring(1);
				ZLog.d(LOG, "Adres avatara: " + avatarURL);
				// newMessage increments the count before calling, so the first message (count 1)
				// stores its avatar and later ones reuse it, keeping the first unread sender's
				// picture.
				if (UNREAD_MESSAGES_COUNT > 1) {
					// Przy kolejnych wiadomościach używamy zapamiętanego adresu avatara
					avatarURL = CURRENT_MESSAGE_AVATAR;
				} else {
					CURRENT_MESSAGE_AVATAR = avatarURL;
				}
				// The download runs on the calling thread; an unknown host shows the empty avatar,
				// while other I/O failures leave the image view unset.
				try {
					URL url = new URL(avatarURL);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					Bitmap myBitmap = BitmapFactory.decodeStream(input);
					contentView.setImageViewBitmap(R.id.notification_image, myBitmap);
				} catch (UnknownHostException e) {
					contentView.setImageViewResource(R.id.notification_image, R.drawable.empty_avatar);
					ZLog.printStackTrace(e);
				} catch (IOException e) {
					ZLog.printStackTrace(e);
				}

				contentView.setTextColor(R.id.notification_title, notificationStyleDiscover.getTitleColor());
				contentView.setTextColor(R.id.notification_text, notificationStyleDiscover.getTextColor());
				contentView.setTextColor(R.id.notification_time, notificationStyleDiscover.getTextColor());

				contentView.setTextViewText(R.id.notification_title, contextTitle);
				contentView.setTextViewText(R.id.notification_text, contextText);
				contentView.setTextViewText(R.id.notification_time, stringDate);

				notification.contentView = contentView;
				notification.contentIntent = contentIntent;

			}

			/*
			 * Ustawiamy serwis ustawiający wszystkim waznym handlerom
			 * lastSeenNotification, aby nie świeciły powiadomienia po
			 * skasowaniu notyfikacji
			 */
			Intent deleteIt = new Intent(context, NotificationCleanerService.class);
			// Request code 0 and no flags make every notification share one dismiss intent
			// targeting NotificationCleanerService.
			PendingIntent deletePendingIntent = PendingIntent.getService(context, 0, deleteIt, 0);
			notification.deleteIntent = deletePendingIntent;

			// Mechanizm pokazujący powiadomienie
			mNotificationManager.notify(ID, notification);

		}
	}

	/**
	 * msgExtra must hold a "sender" object with nick, avatar and gender. Malformed JSON is
	 * rethrown as SelrotixException.
	 */
	public static void newMessage(Context context, String msgExtra) throws SelrotixException {
		// msgExtra jest tekstem Jsona
		cont = context;
		ZLog.d(LOG, "newMessage: " + msgExtra);
		try {
			// A failure here is only logged and leaves the previous helper in place.
			pluralResources = new PluralResources(cont.getResources());
		} catch (SecurityException e) {
			ZLog.printStackTrace(e);
		} catch (NoSuchMethodException e) {
			ZLog.printStackTrace(e);
		}
		Bundle data = new Bundle();
		data.putString("tab", "community"); // Startowa zakładka
		data.putInt("uppTab", MainActivity.ACTION_BAR_MESSAGES); // Startowa pod zakładka
		JSONObject jobj = null;
		try {
			// owijamy wiadomość w JsonObject
			JSONObject msgJson = new JSONObject(msgExtra);
			jobj = msgJson.getJSONObject(JSON_TAG_SENDER);
			ZLog.d(LOG, "JSON OBJECT: " + jobj.toString());
			// Wyciągamy nick i avatar nadawcy

			String nick = jobj.getString(JSON_TAG_NICK);
			String avatarURL = jobj.getString(JSON_TAG_AVATAR);

			// Zwiększamy licznik nieprzeczytanych wiadomości, nicki pierwszych
			// trzech autorów dopisujemy do listy
			UNREAD_MESSAGES_COUNT++;

			// The count is already incremented, so only the first three senders are stored and the
			// list never holds more than three names.
			if (UNREAD_MESSAGES_COUNT < 4)
				AUTHORS_LIST.add(nick);

			String text = "";

			/*
			 * Zaczyna się sekwencja ifów, w zależnonści od ilości
			 * nieprzeczytanych wiadomości zwracamy różny tekst powiadomienia
			 */
			if (UNREAD_MESSAGES_COUNT == 1) {
				// With one message the text is gendered; any gender code other than BOY selects
				// the feminine string.
				if (jobj.getInt(JSON_TAG_GENDER) == ModelUser.UserGender.BOY.getCode()) {
					text = cont.getString(R.string.notif_new_message_text_he, AUTHORS_LIST.get(0));
				} else {
					text = cont.getString(R.string.notif_new_message_text_she, AUTHORS_LIST.get(0));
				}
			} else if (UNREAD_MESSAGES_COUNT == 2) {
				// Sender names are joined in the text: two messages give "A i B", three give "A, B
				// i C".
				text = cont.getString(R.string.notif_new_message_text_they, AUTHORS_LIST.get(0) + " i "
						+ AUTHORS_LIST.get(1));
			} else if (UNREAD_MESSAGES_COUNT == 3) {
				text = cont.getString(R.string.notif_new_message_text_they, AUTHORS_LIST.get(0) + ", "
						+ AUTHORS_LIST.get(1) + " i " + AUTHORS_LIST.get(2));
			} else {
				// From four on, the three stored names are followed by a plural count of the rest;
				// for example, five messages give "A, B, C i " plus notif_other for 2.
				text = cont.getString(
						R.string.notif_new_message_text_they,
						AUTHORS_LIST.get(0)
								+ ", "
								+ AUTHORS_LIST.get(1)
								+ ", "
								+ AUTHORS_LIST.get(2)
								+ " i "
								+ TimeHelper.getQuantityString(pluralResources, cont, R.plurals.notif_other, UNREAD_MESSAGES_COUNT - 3,
										UNREAD_MESSAGES_COUNT - 3));
			}

			// Ticker and title both use the plural message count; ID_NEW_MESSAGE keeps a single
			// message notification that each new arrival replaces.
			showNotification(ID_NEW_MESSAGE, cont, TimeHelper.getQuantityString(pluralResources, cont, R.plurals.number_of_new_messages,
					UNREAD_MESSAGES_COUNT, UNREAD_MESSAGES_COUNT), TimeHelper.getQuantityString(pluralResources, cont,
					R.plurals.number_of_new_messages, UNREAD_MESSAGES_COUNT, UNREAD_MESSAGES_COUNT), text,
					MainActivity.class, data, avatarURL, NotificationType.PRIVATE_MESSAGE);
		} catch (JSONException e) {
			ZLog.printStackTrace(e);
			// Covers malformed JSON and any missing field, including sender, nick, avatar and
			// gender.
			throw new SelrotixException(R.string.exception_json);
		}
	}

	public static void newTaskResponse(Context context, String msgExtra) throws SelrotixException {
		cont = context;
		Bundle data = new Bundle();
		ZLog.d(LOG, "taskResponse: " + msgExtra);
		JSONObject jobj = null;

		try {
			// owijamy wiadomość w JsonObject
			jobj = new JSONObject(msgExtra);
			data.putString("tab", "profile"); // Startowa zakładka
			data.putInt("uppTab", MainActivity.ACTION_BAR_TASKS); // Startowa pod zakładka
			// taskId, responderGender, responderNick and content are all required; a missing one
			// ends in the SelrotixException below.
			data.putString("taskId", jobj.getString(JSON_TAG_TASKID));
			ZLog.e(LOG, "taskResponse");
			ZLog.e(LOG, msgExtra);
			NUM_OF_TASK_RESP++;

			// Ustawiamy płeć powiadomienia
			int title;
			if (jobj.getInt(JSON_TAG_RESPONDER_GENDER) == ModelUser.UserGender.BOY.getCode()) {
				title = R.string.notif_new_task_response_title_he;
			} else {
				title = R.string.notif_new_task_response_title_she;
			}

			// The counter is already incremented, so the first response posts id 5 and the next 6,
			// giving each response its own notification until resetCounters restarts from 5.
			NotificationHandler.showNotification(NotificationHandler.ID_NEW_TASK_RESP + NUM_OF_TASK_RESP, cont,
					cont.getString(R.string.notif_new_task_response_tickerText),
					cont.getString(title, jobj.getString(JSON_TAG_RESPONDER_NICK)), jobj.getString(JSON_TAG_CONTENT),
					MainActivity.class, data, null, NotificationType.NEW_RESPONSE);
		} catch (JSONException e) {
			ZLog.printStackTrace(e);
			throw new SelrotixException(R.string.exception_json);
		}
	}

	public static void newInvitation(Context context, String invitingId) {
		cont = context;
		return; // TODO
	}

	public static void newNotification(Context context) {
		ZLog.d(LOG, "newNotification()");
		cont = context;
		try {
			pluralResources = new PluralResources(cont.getResources());
		} catch (SecurityException e) {
			ZLog.printStackTrace(e);
		} catch (NoSuchMethodException e) {
			ZLog.printStackTrace(e);
		}

		Bundle data = new Bundle();
		data.putString("tab", "profile"); // Startowa zakładka
		data.putInt("uppTab", MainActivity.ACTION_BAR_MY_PROFILE); // Startowa pod zakładka

		// The count grows with each call and is shown in the ticker and title; the fixed
		// ID_NEW_NOTIFICATION id makes each call replace the last.
		NUM_OF_NOTIFICATIONS++;

		NotificationHandler.showNotification(NotificationHandler.ID_NEW_NOTIFICATION, cont,
				TimeHelper.getQuantityString(pluralResources, cont, R.plurals.number_of_new_notifications, NUM_OF_NOTIFICATIONS,
						NUM_OF_NOTIFICATIONS), TimeHelper.getQuantityString(pluralResources, cont, R.plurals.number_of_new_notifications,
						NUM_OF_NOTIFICATIONS, NUM_OF_NOTIFICATIONS), cont
						.getString(R.string.notif_new_notification_desc), MainActivity.class, data, null,
				NotificationType.NEW_NOTIFICATION);
	}

	/**
	 * Clears the state that newMessage, newTaskResponse and newNotification accumulate, so the
	 * next message text starts from one sender and task response ids start over.
	 */
	public static void resetCounters() {
		NUM_OF_TASK_RESP = 0;
		NUM_OF_NOTIFICATIONS = 0;
		UNREAD_MESSAGES_COUNT = 0;
		AUTHORS_LIST.clear();
	}

	private static void addFlagsToNotification(Notification notification, NotificationType type, SharedPreferences sp) {
		boolean vibration = true;
		boolean sound = true;

		// Each type maps to its own sound and vibration keys, and both default to true.
		switch (type) {
		case PRIVATE_MESSAGE:
			vibration = sp.getBoolean(KEY_VIB_MESS, true);
			sound = sp.getBoolean(KEY_SOUND_MESS, true);
			break;
		case NEW_RESPONSE:
			vibration = sp.getBoolean(KEY_VIB_RESP, true);
			sound = sp.getBoolean(KEY_SOUND_RESP, true);
			break;
		case NEW_NOTIFICATION:
			vibration = sp.getBoolean(KEY_VIB_NOTIF, true);
			sound = sp.getBoolean(KEY_SOUND_NOTIF, true);
			break;
		}

		// Flags are OR-ed into defaults, keeping anything already set on the notification.
		if (vibration)
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		if (sound)
			notification.defaults |= Notification.DEFAULT_SOUND;
	}
}
