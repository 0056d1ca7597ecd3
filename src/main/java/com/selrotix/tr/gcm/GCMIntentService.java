/*
 * Receives GCM callbacks from the library. A new registration id is forwarded to
 * GCMHandler.updateRegistrationId, and each message is dispatched by its "type" extra to
 * NotificationHandler. Messages are ignored while the device is not marked as registered on the
 * server. A message addressed to a different id makes the server drop that id and receive the
 * current one again.
 */
package com.selrotix.tr.gcm;

import android.content.Context;
import android.content.Intent;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.tr.notifications.NotificationHandler;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String LOG = "GCMIntentService";

	public GCMIntentService() {
		// The sender id is read when the library constructs the service, so it reflects whatever
		// GCMHandler.SENDER_ID holds at that moment.
		super(GCMHandler.SENDER_ID);
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		ZLog.d(LOG, "otrzymano registrationID");
		ZLog.d(LOG, "GCMControl: registrationId = " + registrationId);

		GCMHandler.updateRegistrationId(context, registrationId);
	}

	@Override
	public void onUnregistered(Context context, String regId) {
		ZLog.d(LOG, "unregister");
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		ZLog.d(LOG, "message received!");

		if (GCMRegistrar.isRegisteredOnServer(context)) {
			String regId = intent.getStringExtra("regId");
			// The server stamps each message with the id it was sent to; a mismatch means the
			// server still holds an old id for this device.
			if (!regId.equals(GCMRegistrar.getRegistrationId(context))) {

				ZLog.d(LOG, "Wiadomość nie do mnie");
				GCMHandler.deleteRegistrationId(context, regId);
				GCMHandler.updateRegistrationId(context, GCMRegistrar.getRegistrationId(context));
			} else {

				// Messages without a type are dropped silently; unknown types are only logged.
				if (intent.getStringExtra("type") != null) {
					if (intent.getStringExtra("type").equals("new_message")) {
						ZLog.i(LOG, "Nowa wiadomość");

						try {

							NotificationHandler.newMessage(context, intent.getStringExtra("extra"));
						} catch (SelrotixException e) {
							// Malformed JSON in the extra is logged here and no notification is
							// shown.
							ZLog.printStackTrace(e);
						}
					} else if (intent.getStringExtra("type").equals("new_task_resp")) {
						ZLog.i(LOG, "Odpowiedź na zadanie");
						ZLog.i(LOG, intent.getStringExtra("extra"));
						try {
							NotificationHandler.newTaskResponse(context, intent.getStringExtra("extra"));
						} catch (SelrotixException e) {
							ZLog.printStackTrace(e);
						}
					} else if (intent.getStringExtra("type").equals("new_invitation")) {
						ZLog.i(LOG, "Nowe zaproszenie");
						NotificationHandler.newInvitation(context, intent.getStringExtra("extra"));
					} else if (intent.getStringExtra("type").equals("new_notification")) {
						ZLog.i(LOG, "Nowa notyfikacja");
						NotificationHandler.newNotification(context);
					} else {
						ZLog.i("C2DM", "Chmura się odezwała! type: " + intent.getStringExtra("type") + "extra_data: "
								+ intent.getStringExtra("extra"));
					}

				}
			}
		} else {
			ZLog.e(LOG, "Wiadomość z serwera po wylogowaniu");
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		ZLog.e(LOG, "Error: " + errorId);
	}

}
