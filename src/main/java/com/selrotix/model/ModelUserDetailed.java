/*
 * Holds a user's activity statistics and their relationship to the authenticated user. The JSON
 * constructor reads only the counters and the relationship, not the base user fields. setId,
 * setAvatar and setRanks fill those in afterwards, and downloadedTime records when the JSON was
 * parsed.
 */
package com.selrotix.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a user with additional info.
 * 
 */
public class ModelUserDetailed extends ModelUser implements Serializable
{
    private static final long serialVersionUID = 8467901776538952L;
    
    
    /**
     * Gets and holds information about relationship between authenticated user and user in question. 
     */
    public static enum BuddyRelationship {
        STRANGERS(1), INVITED_BY_OTHER(2), INVITED_BY_ME(3), BUDDIES(4), MYSELF(5);

        private int code;

        private BuddyRelationship(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
        
        /**
         * Linear scan over the constants; an unknown code such as 0 returns null.
         */
        public static BuddyRelationship fromInt(int relInt)
        {
            for(int i = 0; i < BuddyRelationship.values().length; i++) {
                if(BuddyRelationship.values()[i].getCode() == relInt) {
                    return BuddyRelationship.values()[i];
                }
            }
            
            return null;
        }

        
        /**
         * Returns the numeric code, for example "4" for BUDDIES.
         */
        @Override
        public String toString()
        {
            return Integer.toString(code);
        }
    };
    
    
    private int  tasks, responses, theBestResponses, currentTheBestResponses, totalThanks, uniqueThanks;
    private double points;
    private long downloadedTime;
    private ModelUserDetailed.BuddyRelationship buddyRelationship;

    /**
     * Uses ModelUser's no-arg constructor, so id stays 0 and nick, avatar and ranks stay null
     * until set. All eight keys are required, or getInt and getDouble throw.
     */
    public ModelUserDetailed(Object userDetailedJson) throws JSONException
    {
        JSONObject json;
        
        if(!(userDetailedJson instanceof JSONObject)) {
            json = new JSONObject(userDetailedJson.toString());
        } else {
            json = (JSONObject) userDetailedJson;
        }
        
        this.tasks = json.getInt("tasks");
        this.responses = json.getInt("responses");
        this.theBestResponses = json.getInt("the_best_resps");
        this.currentTheBestResponses = json.getInt("curr_the_best_resps");
        this.totalThanks = json.getInt("total_thanks");
        this.uniqueThanks = json.getInt("unique_thanks");
        this.points = json.getDouble("points");
        this.buddyRelationship = BuddyRelationship.fromInt(json.getInt("buddy_relationship"));
        // Milliseconds since the epoch at parse time.
        this.downloadedTime = new Date().getTime();
    }

    /**
     * downloadedTime is left at 0 and buddyRelationship at null. The float points value is widened
     * to double.
     */
    public ModelUserDetailed(int tasks, int responses, int theBestResponses, int currentTheBestResponses, int totalThanks, int uniqueThanks, float points, int userId)
    {
        this.tasks = tasks;
        this.responses = responses;
        this.theBestResponses = theBestResponses;
        this.currentTheBestResponses = currentTheBestResponses;
        this.totalThanks = totalThanks;
        this.uniqueThanks = uniqueThanks;
        this.points = points;
        this.id = userId;
    }

    @Override
    public String toString()
    {
        return "tasks: " + tasks + "; responses: " + responses + "; theBestResponses: " + theBestResponses + "; currentTheBestResponses: " + currentTheBestResponses + "; totalThanks: " + totalThanks + "; uniqueThanks: " + uniqueThanks + "; points: " + points + ";";
    }

    /**
     * Injects user id into the object. Used when we know it after obtaining the model. 
     * @param id User id.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getTasks() {
        return tasks;
    }

    public int getResponses() {
        return responses;
    }

    public int getTheBestResponses() {
        return theBestResponses;
    }

    public int getCurrentTheBestResponses() {
        return currentTheBestResponses;
    }

    public int getTotalThanks() {
        return totalThanks;
    }

    public int getUniqueThanks() {
        return uniqueThanks;
    }

    public double getPoints() {
        return points;
    }

    public long getDownloadedTime() {
        return downloadedTime;
    }

    /**
     * Sets user avatar from user detailed request.
     * @param avatar Avatar URL.
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Set user ranks from user detailed request.
     * @param ranks Ranks.
     */
    public void setRanks(List<String> ranks) {
        this.ranks = ranks;
    }

    public ModelUserDetailed.BuddyRelationship getBuddyRelationship() {
        return buddyRelationship;
    }    
}
