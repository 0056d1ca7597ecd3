// Stand-in for the GCM client library (com.google.android.gcm.GCMBaseIntentService), a push
// service: dispatches a RECEIVE intent to onMessage and a REGISTRATION intent to onRegistered,
// onUnregistered or onError.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + senderIds[0]);
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        // Every RECEIVE intent goes to onMessage, even a deleted-messages notice, which the GCM
        // library hands to onDeletedMessages instead.
        if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.getStringExtra(GCMRegistrar.EXTRA_ERROR) != null) {
                onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
            } else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
                onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
            } else {
                onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
            }
        }
    }
}
