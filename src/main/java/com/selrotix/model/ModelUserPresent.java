package com.selrotix.model;

import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.user.ModelUserPresenceStatus;
import com.selrotix.tr.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a user in the context of presence.
 * 
 *
 */
public class ModelUserPresent implements IPresentUser
{
    /**
     * Log string.
     */
    public static final String LOG = "ModelUserPresent";

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 2652212577415770081L;

    /**
     * Presence status.
     */
    protected ModelUserPresenceStatus presence;

    /**
     * User's id.
     */
    protected int id;

    /**
     * User's nick.
     */
    protected String nick;

    /**
     * User's avatar URL.
     */
    protected String avatar;

    /**
     * Constructor for filling presence user from JSON object.
     * 
     * @param jsonPresentUser JSON object represention of user.
     * @throws SelrotixException In case of format error.
     */
    public ModelUserPresent(Object jsonPresentUser) throws SelrotixException {
        // All four keys are required. Any JSONException is logged together with the raw input and
        // rethrown as SelrotixException carrying the generic JSON error string.
        try
        {
            JSONObject json;
            
            if(!(jsonPresentUser instanceof JSONObject)) {
                json = new JSONObject(jsonPresentUser.toString());
            } else {
                json = (JSONObject) jsonPresentUser;
            }
            
            this.id = json.getInt("id");
            // The status string is mapped to a presence status. ModelTaskUsersCollection sorts
            // users into lists by ANSWERING and OBSERVING.
            this.presence = ModelUserPresenceStatus.fromString(json.getString("status"));
            this.nick = json.getString("nick");
            this.avatar = json.getString("avatar");
        } catch (JSONException e) {
            ZLog.d(LOG, "ZadanePresentUser: " + e.getMessage() + " Json: " + jsonPresentUser);
            throw new SelrotixException(R.string.exception_json);
        }
    }

    @Override
    public ModelUserPresenceStatus getPresence() {
        return presence;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getNick() {
        return nick;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}
