/*
 * Checks under Robolectric that launching StartNotloggedActivity with no active network shows an
 * alert dialog whose message is the no_internet_connection_message string.
 */
package com.selrotix.tr;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutNetworkTheLauncherShowsTheNoInternetDialog() {
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the shadow ConnectivityManager's active network makes the device look offline
        // before the activity is built, so its setup already sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Robolectric.buildActivity(StartNotloggedActivity.class).setup();

        // Only the latest dialog is inspected, so a dialog shown after this one during setup would
        // be checked instead.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.no_internet_connection_message),
                shadowOf(dialog).getMessage().toString());
    }
}
