// Stand-in for the GCM client library (com.google.android.gcm.GCMRegistrar), a push service:
// the registration id and the "registered on server" flag live in SharedPreferences, and
// register/unregister report back to the app's GCMBroadcastReceiver with a REGISTRATION intent.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * @return the stored registration id, or "" when not registered
     */
    public static String getRegistrationId(Context context) {
        // Gives the stored id even after the app's version changes, where the GCM library then
        // gives "".
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /**
     * Makes a new registration id for the first sender, stores it and delivers it to the app.
     */
    public static void register(Context context, String... senderIds) {
        String regId = senderIds[0] + ":" + UUID.randomUUID();
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
        sendRegistration(context, EXTRA_REGISTRATION_ID, regId);
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        prefs(context).edit().remove(KEY_REG_ID).commit();
        sendRegistration(context, EXTRA_UNREGISTERED, regId);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        // Keeps no lifespan: the flag stays true until cleared, where the library counts it false
        // once it expires.
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    private static void sendRegistration(Context context, String key, String value) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
