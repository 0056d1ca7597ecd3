package com.selrotix.model;

import com.selrotix.model.user.ModelUserPresenceStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Collection of all users who are present in a task
 * 
 * @see ModelUser
 */
public class ModelTaskUsersCollection extends ModelCollection<ModelUserPresent>
{    
    private static final long serialVersionUID = -6299673428433324439L;
    /**
     * The signed-in user is fetched once, on the first parsing construction, and then shared by
     * all instances.
     */
    private static ModelUserAuth authUser;
    
    /**
     * The people who are already responding
     */
    private List<ModelUserPresent> answering = new ArrayList<ModelUserPresent>();
    /**
     * The people who are observing the task
     */
    private List<ModelUserPresent> observing = new ArrayList<ModelUserPresent>();

    /**
     * People who have responded to this task
     */
    private List<ModelUser> responders = new ArrayList<ModelUser>();
    
    /**
     * Sorts present users into answering and observing lists, skipping the signed-in user by id.
     * Users with any other status remain only in the base collection.
     */
    public ModelTaskUsersCollection(Object pres) throws JSONException
    {
        super(pres, ModelUserPresent.class);
        
        if(authUser == null) {
            authUser = AccountConnector.getInstance().getAuthUser();
        }
        
        for(ModelUserPresent newUser : this) {
            if(newUser.getId() != authUser.getId()) {
                if(newUser.getPresence() == ModelUserPresenceStatus.ANSWERING) {
                    answering.add(newUser);
                } else if(newUser.getPresence() == ModelUserPresenceStatus.OBSERVING) {
                    observing.add(newUser);
                }
            }
        }
    }
    
    /**
     * Creates an empty collection.
     * 
     * @see ModelCollection
     */
    public ModelTaskUsersCollection() {}
    
    /**
     * Always throws once the base constructor returns. The single-argument constructor is the one
     * to use.
     */
    public ModelTaskUsersCollection(Object arr, Class<?> elementClass) throws JSONException
    {
        super(arr, elementClass);
        throw new RuntimeException("Bare constructor prohibited");
    }
    
    /**
     * Replaces the responders with the answerer of each response. Passing null changes nothing.
     */
    public void setResponses(ModelResponseCollection resps)
    {
        if(resps != null) {
            responders.clear();
            for(ModelResponse resp : resps) {
                responders.add(resp.getAnswerer());
            }
        }
    }
    
    public List<ModelUser> getResponders()
    {
        return responders;
    }
    
    /**
     * Users who presenceStatus == ANSWERING
     * 
     * @return List of answering users.
     */
    public List<ModelUserPresent> getAnswering()
    {
        return answering;
    }
    
    /**
     * Users who presenceStatus == OBSERVING
     * 
     * @return List of observing users.
     */
    public List<ModelUserPresent> getObserving()
    {
        return observing;
    }
}
