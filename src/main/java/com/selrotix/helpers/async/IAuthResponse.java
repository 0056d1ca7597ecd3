/*
 * Exposes an auth token, an FbId and the ModelUserAuth user.
 */
package com.selrotix.helpers.async;

import com.selrotix.model.ModelUserAuth;

public interface IAuthResponse {
    public String getAuthToken();
    public String getFbId();
    public ModelUserAuth getAuthUser();
}
