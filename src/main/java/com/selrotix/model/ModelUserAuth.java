/*
 * Wraps the logged-in user together with the auth hash and an optional Facebook id. The
 * constructor first writes the user JSON into UserDataProvider and then takes the cached instance.
 * All IUser getters delegate to that instance.
 */
package com.selrotix.model;

import com.selrotix.helpers.ZLog;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which represents Selrotix authenticated user.
 * 
 *
 */
public class ModelUserAuth implements IUser, Serializable {

    /**
     * Log string.
     */
    public static final String LOG = "ModelUserAuth";
    private static final long serialVersionUID = 452056782160929642L;

    /**
     * Wrapped user.
     */
    private ModelUser wrappedUser;

    /**
     * Authorization hash.
     */
    private String authHash;
    
    /**
     *If logined with FB - holds fbId here 
     */
    private String fbId = null;
    
    /**
     * updateWithUser must come before getUser so that the lookup finds this user. "id" and
     * "authHash" are required. fbId stays null when "fb_id" is missing or JSON null.
     */
    public ModelUserAuth(JSONObject userObject) throws JSONException
    {
        UserDataProvider.getInstance().updateWithUser(userObject);
        wrappedUser = UserDataProvider.getInstance().getUser(userObject.getInt("id"));
        if(!userObject.isNull("fb_id"))
            fbId = userObject.getString("fb_id");
        ZLog.d(LOG, "WrappedUser: " + wrappedUser.toString());
        
        authHash = userObject.getString("authHash");
    }

    public String getAuthHash() {
        return authHash;
    }

    public void setAuthHash(String authHash) {
        this.authHash = authHash;
    }

	public String getFbId() {
		return fbId;
	}

	@Override
    public int getId()
    {        
        return wrappedUser.getId();
    }

    @Override
    public String getNick()
    {
        return wrappedUser.getNick();
    }

    @Override
    public String getRankColor()
    {
        return wrappedUser.getRankColor();
    }

    @Override
    public List<String> getRanks()
    {
        return wrappedUser.getRanks();
    }

    @Override
    public String getRanksText()
    {
        return wrappedUser.getRanksText();
    }

    @Override
    public ModelUser.UserGender getGender() {
        return wrappedUser.getGender();
    }

    @Override
    public String getAvatar()
    {
        return wrappedUser.getAvatar();
    }
}
