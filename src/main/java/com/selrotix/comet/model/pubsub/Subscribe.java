/*
 * Builds a pub-sub subscription request. Each PubSubObject maps either to a set of ids or to a
 * settings JSONObject, and toJSON writes one member per object, keyed by its "type.group" string.
 * getEventName reports subscribe or resubscribe, as chosen by setResubscription.
 */
package com.selrotix.comet.model.pubsub;

import com.selrotix.comet.model.ICometEvent;
import com.selrotix.helpers.ZLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscribe implements Serializable, ICometEvent  {

    private static final long serialVersionUID = -3367696227359696402L;
    /**
     * Defaults to subscribe; subclasses call setResubscription in their constructors to change it.
     */
    protected String eventName = EVENT_NAME_SUBSCRIBE;
    public final static String EVENT_NAME_SUBSCRIBE = "pubsub.subscribe";
    public final static String EVENT_NAME_UNSUBSCRIBE = "pubsub.unsubscribe";
    public final static String EVENT_NAME_RESUBSCRIBE = "pubsub.resubscribe";

    private Map<PubSubObject, IArrayJSonable> objects2ids;
    private Map<PubSubObject, JSONObject> objects2objects;


    public Subscribe() {
        objects2ids = new HashMap<PubSubObject, IArrayJSonable>();
        objects2objects = new HashMap<PubSubObject, JSONObject>();
    }





    public Subscribe (PubSubObject pso, IArrayJSonable ids) {
        this();
        objects2ids.put(pso, ids);
    }

    public void setSubscriptionObject(PubSubObject pso, PubSubSet ids) {
        // notify.subject needs a settings object rather than an id set, so this overload rejects
        // it with a RuntimeException, and callers use the JSONObject overload instead.
        if (pso.getType() == PubSubType.NOTIFY && (pso.getGroup() == PubSubGroup.SUBJECT))
            throw (new RuntimeException("" +
                    "Improper usage, should be paired list of lists"));

        objects2ids.put(pso, ids);
    }

    public void setSubscriptionObject(PubSubObject pso, JSONObject json) {
        objects2objects.put(pso, json);
    }
    /**
     *
     * @return JSONObject mapping each subscribed pubsub object to its ids or settings
     */
    public JSONObject toJSON()
    {
        JSONObject jsonObj = new JSONObject();
        try
        {
            // Example: notify.task mapped to ids {100} becomes the member "notify.task": [100].
            // Object entries are written after id entries, so if the same type.group key is in
            // both maps, the JSONObject entry wins.
            for (PubSubObject entity: objects2ids.keySet())
                jsonObj.put(entity.toString(), objects2ids.get(entity).toJsonArray());
            for (PubSubObject entity: objects2objects.keySet())
                jsonObj.put (entity.toString(), objects2objects.get(entity));

        }
        catch (JSONException e)
        {ZLog.printStackTrace(e);}
        // If a JSONException occurs, it is logged and the members already written are still
        // returned.
        return jsonObj;
    }


    public void setResubscription (boolean resubscribe)
    {
        if (resubscribe)
            eventName = Subscribe.EVENT_NAME_RESUBSCRIBE;
        else
            eventName = Subscribe.EVENT_NAME_SUBSCRIBE;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

}
