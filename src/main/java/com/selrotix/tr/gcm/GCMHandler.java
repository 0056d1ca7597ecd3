/*
 * Keeps the device's GCM registration in step with the app's server. registerGCM asks GCMRegistrar
 * for an id and passes it to updateRegistrationId, while unregisterGCM and clearRegistrationId
 * remove it. Each server call is a DataRequestTask whose onPostExecute updates GCMRegistrar's
 * registered-on-server flag, which GCMIntentService checks before acting on a message, or shows an
 * error dialog on failure. All methods store their Context in the shared static field, and the
 * callbacks read that field when they run, so they use whichever context the latest call stored.
 */
package com.selrotix.tr.gcm;

import android.content.Context;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.DialogHandler;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.DataRequestFactory;
import com.selrotix.helpers.async.DataRequestTask;
import com.selrotix.helpers.async.DataResponse;
import com.selrotix.tr.R;
import com.google.android.gcm.GCMRegistrar;

public class GCMHandler {
    public static final String LOG = "GCMHandler";
    /**
     * Read by GCMIntentService's constructor; it holds "0" until registerGCM loads the gcm_id
     * resource.
     */
    public static String SENDER_ID = "0";
    static Context context;

    public static void registerGCM(Context cont) {

        SENDER_ID = cont.getResources().getString(R.string.gcm_id);
        context = cont;

        ZLog.d(LOG, "Rejestracja w GCM");
        final String regId = GCMRegistrar.getRegistrationId(context);
        ZLog.v(LOG, "regId: " + regId);
        // GCMRegistrar returns an empty string when the device has no id. register works
        // asynchronously, and its id arrives in GCMIntentService.onRegistered, which calls
        // updateRegistrationId again.
        if (regId.equals("")) {
            GCMRegistrar.register(context, SENDER_ID);
        } else {
            ZLog.v(LOG, "Already registered");
        }
        // Runs on both branches, so an already registered device re-sends its stored id on every
        // call.
        updateRegistrationId(context, regId);
    }

    public static void unregisterGCM(Context cont) {
        context = cont;
        ZLog.d(LOG, "Unregister z GCM");
        // clearRegistrationId reads the current id when it starts its request, so it must run
        // before unregister is asked to drop the registration.
        clearRegistrationId(cont);
        GCMRegistrar.unregister(context);
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    public static void clearRegistrationId(Context cont) {
        context = cont;
        DataRequestTask task = new DataRequestTask() {
            @Override
            protected void onPostExecute(DataResponse result) {
                try {
                    super.onPostExecute(result);
                    // Any failure, whatever its cause, ends in the same generic error dialog.
                    if (result.isSuccess()) {
                        GCMRegistrar.setRegisteredOnServer(context, false);
                    } else {
                        throw new SelrotixException("error gcm");
                    }
                } catch (SelrotixException e) {
                    DialogHandler.handleError(context, e.getMessage(context));
                }
            }

            @Override
            protected void onPreExecute() {
            }
        };
        ZLog.e(LOG, " unregister id: " + GCMRegistrar.getRegistrationId(context));
        // The id is read here at call time, not when the request completes.
        task.execute(DataRequestFactory.delete_push_id(GCMRegistrar.getRegistrationId(context)));
    }

    public static void deleteRegistrationId(Context cont, final String regId) {
        context = cont;

        DataRequestTask task = new DataRequestTask() {

            @Override
            protected void onPostExecute(DataResponse result) {
                try {
                    super.onPostExecute(result);
                    // Success changes no local state; failures are reported using the exception
                    // carried by the response when there is one.
                    if (result.isSuccess()) {
                        return;
                    } else if (result.getSelrotixException() == null) {
                        throw new SelrotixException("error gcm");
                    } else {
                        throw result.getSelrotixException();
                    }
                } catch (SelrotixException e) {
                    DialogHandler.handleError(context, e.getMessage(context));
                }
            }
        };
        task.execute(DataRequestFactory.delete_push_id(regId));
    }

    public static void updateRegistrationId(Context cont, String registrationId) {

        // A null id is only logged; it is still sent to the server below.
        if (registrationId == null) {
            ZLog.d(LOG, "Got null gcm id");
        }
        context = cont;

        ZLog.d(LOG, "Updatowane, gcmId: " + registrationId);

        DataRequestTask task = new DataRequestTask() {
            @Override
            protected void onPostExecute(DataResponse result) {
                try {
                    super.onPostExecute(result);
                    if (result.isSuccess()) {
                        // This flag is what lets GCMIntentService.onMessage act on incoming
                        // messages.
                        GCMRegistrar.setRegisteredOnServer(context, true);
                    } else {
                        if (result.getSelrotixException() == null) {
                            throw new SelrotixException("Problem with update gcm");
                        } else {
                            throw result.getSelrotixException();
                        }
                    }
                } catch (SelrotixException e) {
                    DialogHandler.handleError(context, e.getMessage(context));
                }
            }
        };
        task.execute(DataRequestFactory.update_push_id(registrationId));
    }
}
