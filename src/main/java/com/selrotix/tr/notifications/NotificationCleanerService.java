/*
 * All work happens synchronously inside onStartCommand, and the service refuses binding.
 */
package com.selrotix.tr.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started when the user dismisses a notification: resets the notification counters, so the next
 * notification starts counting afresh, and stops.
 */
public class NotificationCleanerService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationHandler.resetCounters();
		// stopSelf(startId) stops only if no later start request has arrived. START_NOT_STICKY
		// keeps the system from restarting the service after a kill.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
