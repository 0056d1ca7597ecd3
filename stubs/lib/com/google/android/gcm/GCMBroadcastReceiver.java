// Stand-in for the GCM client library (com.google.android.gcm.GCMBroadcastReceiver), a push
// service: hands every intent it receives to the app's GCM intent service.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getGCMIntentServiceClassName(context));
        // Starts the service without the wake lock that the GCM library holds for it.
        context.startService(service);
    }

    /**
     * @return the class name of the service that handles the intents
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
