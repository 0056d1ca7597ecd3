/*
 * Adds a connection status to a user. The JSON constructor lets ModelUser parse the user fields
 * and then reads "status" from the same JSON. The other constructor copies an existing user and
 * takes the status directly.
 */
package com.selrotix.model;

import com.selrotix.model.user.ModelUserConnectionStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelUserOnline extends ModelUser {

    private static final long serialVersionUID = -1490757279878712387L;
    
    protected String description;
    protected boolean isBuddy;
    protected ModelUserConnectionStatus userConnectionStatus;
    
    public String getDescription() {
        return description;
    }

    
    
    public boolean isBuddy() {
        return isBuddy;
    }




    public ModelUserConnectionStatus getUserConnectionStatus() {
        return userConnectionStatus;
    }

    
 
    public void setUserConnectionStatus(ModelUserConnectionStatus userConnectionStatus) {
        this.userConnectionStatus = userConnectionStatus;
    }

    /**
     * The input is parsed twice, once in super and again here. "status" is required and is
     * converted by ModelUserConnectionStatus.fromString.
     */
    public ModelUserOnline(Object jsonObj) throws JSONException {
        super(jsonObj);
        JSONObject json;
        
        if(!(jsonObj instanceof JSONObject)) {
            json = new JSONObject(jsonObj.toString());
        } else {
            json = (JSONObject) jsonObj;
        }
        
        this.userConnectionStatus = ModelUserConnectionStatus.fromString(json.getString("status"));        
    }

    /**
     * Copies the user's fields through the copy constructor, which shares the ranks list.
     */
    public ModelUserOnline(ModelUser user, ModelUserConnectionStatus status) {
        super(user);
        this.userConnectionStatus = status;
    }
}
