/*
 * Adds the current account's nick, installation UUID and auth token to a POST, either as form
 * fields that are then locked into the body or as custom request headers.
 */
package com.selrotix.helpers.async;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.AccountConnector;
import com.selrotix.model.InstallationInformation;

public class CredentialsDecorator {
    public static final String LOG = "CredentialsDecorator";

    public static void decorate(final CachableHttpPost httpPost) {
        AccountConnector ac = AccountConnector.getInstance();

        httpPost.put("nick", ac.getNick());

        try {
            httpPost.put("installation_uuid", InstallationInformation.getUuid());
        } catch (SelrotixException e) {
            // If the UUID cannot be read, the error is logged and that field is left out, while
            // nick and token are still added.
            ZLog.printStackTrace(e);
        }
        httpPost.put("auth_token", ac.getAuthToken());
        
        // Locking here means decorate must be the last step after all other fields are put, and a
        // post that is already locked throws.
        httpPost.lock();
    }

    /**
     * Sets the same credentials as headers and does not lock the request, so it can be used before
     * or after other fields are added.
     */
    public static void decorateHeader(final CachableHttpPost httpPost) {
        AccountConnector ac = AccountConnector.getInstance();

        httpPost.setHeader("X-B-Nick", ac.getNick());
        try {
            httpPost.setHeader("X-B-Installation-Uuid", InstallationInformation.getUuid());
        } catch (SelrotixException e) {
            ZLog.printStackTrace(e);
        }
        httpPost.setHeader("X-B-Auth-Token", ac.getAuthToken());
    }
}
