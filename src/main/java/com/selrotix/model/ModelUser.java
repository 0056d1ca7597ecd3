/*
 * Represents a user, either parsed from JSON or copied field by field from the instance cached in
 * UserDataProvider when only an id is given. Two users are equal when their ids match. The nested
 * UserGender enum decodes server gender codes and falls back to BOY.
 */
package com.selrotix.model;

import android.net.Uri;

import com.selrotix.helpers.StringHelper;
import com.selrotix.model.user.ModelUserPresenceStatus;
import com.selrotix.tr.provider.SelrotixContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selrotix model for representing a user.
 * 
 */
public class ModelUser implements Serializable, SelrotixContract, IUser, IPresentUser
{
    public static final String
        CONTENT_TYPE = "vnd.android.cursor.dir/com.selrotix.tr.user",
        CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.selrotix.tr.user",
        LOG = "ModelUser";
    private static final String USERS_PATH = "/users";
    public static final Uri CONTENT_URI = Uri.parse("content://com.selrotix.tr" + USERS_PATH);
    private static final long serialVersionUID = 4308557598510688750L;

    protected int id;
    protected String nick, avatar, rankColor;
    protected List<String> ranks;
    protected UserGender gender;
    
    /**
     * If the cache has no user for this id, every field keeps its default, so id is 0 and the
     * others are null. The ranks list is assigned by reference, so both objects share it.
     */
    private void copyFromUser(Integer id)
    {
        ModelUser tmpUser = UserDataProvider.getInstance().getUser(id);
        
        if(tmpUser != null) {
            this.id = tmpUser.id;
            this.nick = tmpUser.nick;
            this.avatar = tmpUser.avatar;
            this.rankColor = tmpUser.rankColor;
            this.ranks = tmpUser.ranks;
            this.gender = tmpUser.gender;
        }
    }
    
    /**
     * An Integer or a whole-number string such as "-12" is treated as an id and copied from the
     * cache. Anything else is parsed as JSON, and id, nick, avatar and ranks are required.
     */
    public ModelUser(Object jsonUser) throws JSONException
    {
        if(jsonUser instanceof Integer) {
            copyFromUser((Integer) jsonUser);
        } else if(jsonUser instanceof String && ((String) jsonUser).matches("-?\\d+")) {
            copyFromUser(Integer.valueOf((String) jsonUser));
        } else {
            JSONObject json;
                
            if(!(jsonUser instanceof JSONObject)) {
                json = new JSONObject(jsonUser.toString());
            } else {
                json = (JSONObject) jsonUser;
            }
            
            this.id = json.getInt("id");
            this.nick = json.getString("nick");
            // Gender is optional; fromObject turns an absent or null value into BOY.
            this.gender = UserGender.fromObject(json.isNull("gender") ? null : json.get("gender"));
            this.avatar = json.getString("avatar");
            this.ranks = new ArrayList<String>();
            
            // json now points at the nested "ranks" object, which holds "color" and the "names"
            // array.
            json = json.getJSONObject("ranks");
            this.rankColor = json.getString("color");
            
            JSONArray ranks = json.getJSONArray("names");
            
            for(int rankIt = 0; rankIt < ranks.length(); rankIt++) {
                this.ranks.add(ranks.getString(rankIt));
            }
        }
    }
    
    public ModelUser(int id, String nick, String fAvatarSmall, String rankColor, List<String> ranks, UserGender gender)
    {
        this.id = id;
        this.nick = nick;
        this.avatar = fAvatarSmall;
        this.rankColor = rankColor;
        this.ranks = ranks;
        this.gender = gender;
    }
    
    /**
     * Copies the fields; ranks is the same list reference, not a new list.
     */
    public ModelUser(ModelUser user)
    {
        this.id = user.id;
        this.nick = user.nick;
        this.avatar = user.avatar;
        this.rankColor = user.rankColor;
        this.ranks = user.ranks;
        this.gender = user.gender;
    }
    
    public ModelUser(Integer id)
    {
        this.copyFromUser(id);
    }
    
    /**
     * rankColor and ranks are left null.
     */
    public ModelUser(int id, String nick, String avatar, UserGender gender)
    {
        this(id, nick, avatar, null, null, gender);
    }
    
    /**
     * Only ids are compared, so a subclass instance equals a plain ModelUser with the same id.
     */
    @Override
    public boolean equals(Object o)
    {
        if(o instanceof ModelUser) {
            ModelUser u = (ModelUser) o;
            if(u.getId() == this.getId()) {
                return true;
            }
        }
        
        return false;
    }

    protected ModelUser()
    {
        
    }

    public int getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    /**
     * Adds a leading '#' when it is missing: "ff0000" becomes "#ff0000", and "#ff0000" is returned
     * as is.
     */
    public String getRankColor() {
        return rankColor.startsWith("#") ? rankColor : "#" + rankColor;
    }

    public List<String> getRanks() {
        return ranks;
    }
    
    public String getRanksText()
    {
        return StringHelper.implode(getRanks(), " ");
    }

    public String getAvatar() {
        return avatar;
    }

    public UserGender getGender() {
        return gender;
    }
    
    @Override
    public String toString()
    {
        return "<" + id + ";" + nick + ">";
    }

    public static enum UserGender {
        GIRL(1), BOY(2);

        private int code;

        private UserGender(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * null, the string "undefined" and any unknown code all map to BOY. A numeric string is
         * parsed first, so "1" gives GIRL and "2" gives BOY.
         */
        public static UserGender fromObject(Object gender)
        {
            if(gender == null) {
                return BOY;
            }
            
            if(gender instanceof String) {
                if(gender.equals("undefined")) {
                    return BOY;
                } else {
                    gender = Integer.valueOf((String) gender);
                }
            }

            for(int i = 0; i < UserGender.values().length; i++) {
                if(UserGender.values()[i].getCode() == (Integer) gender) {
                    return UserGender.values()[i];
                }
            }
            
            return BOY;
        }
        
        /**
         * Returns the numeric code, for example "1" for GIRL.
         */
        @Override
        public String toString()
        {
            return Integer.toString(code);
        }
    };

    /**
     * A plain user has no presence status, so this always returns null.
     */
    public ModelUserPresenceStatus getPresence() {
        return null;
    }
}
