/*
 * Points the GCM library's broadcast receiver at GCMIntentService, which then handles every
 * incoming GCM intent.
 */
package com.selrotix.tr.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MyGCMBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getName();
	}

}
