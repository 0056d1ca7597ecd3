/*
 * Parses one friend record from JSON into three strings that only getters expose. It is
 * Serializable with a fixed serialVersionUID, so serialized copies stay readable as long as the
 * fields are unchanged.
 */
package com.selrotix.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook friend who can be invited: the Facebook user id, the name and the picture URL.
 */
public class ModelUserFacebook implements Serializable
{
    private static final long serialVersionUID = 2871330538542694172L;

    private String id, name, pictureUrl;

    /**
     * Accepts a JSONObject or its text. The keys id, name and picture are required.
     */
    public ModelUserFacebook(Object jsonUser) throws JSONException
    {
        JSONObject json;

        // Anything that is not a JSONObject is turned to text and parsed, so a JSON String works
        // too. A null argument throws NullPointerException from toString.
        if(!(jsonUser instanceof JSONObject)) {
            json = new JSONObject(jsonUser.toString());
        } else {
            json = (JSONObject) jsonUser;
        }

        // getString throws JSONException for a missing key, so a record that lacks any one of the
        // three keys is refused as a whole.
        this.id = json.getString("id");
        this.name = json.getString("name");
        this.pictureUrl = json.getString("picture");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }
}
