/*
 * Keeps a process-wide cache of users by id and a model of which users are online, both fed by
 * comet "rooster" events. Constructing the singleton registers three handlers: rooster.online and
 * rooster.users store users and add those not disconnected to the online model, and rooster.update
 * changes or removes one user's status. getOrFetchUser answers from the cache or queues callbacks
 * per id and emits a rooster.get request. Only the rooster.users handler runs those queued
 * callbacks. removeInstance clears the static state, so the next getInstance builds a new
 * provider.
 */
package com.selrotix.model;

import com.selrotix.comet.BaseEventHandler;
import com.selrotix.comet.CometClient;
import com.selrotix.comet.filter.FilterEventType;
import com.selrotix.comet.model.rooster.Get;
import com.selrotix.comet.model.rooster.Online;
import com.selrotix.comet.model.rooster.Update;
import com.selrotix.comet.model.rooster.Users;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.model.user.ModelUserConnectionStatus;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataProvider {
    public static final String LOG = "UserDataProvider";

    /**
     * Static, so every instance shares it until removeInstance clears it.
     */
    private static Map<Integer, ModelUser> users = new HashMap<Integer, ModelUser>();
    /**
     * Maps a user id to the callbacks waiting for that user's data. A key is present only while a
     * rooster.get for that id is outstanding. Its monitor also guards the fetch and delivery steps
     * on users.
     */
    private static Map<Integer, List<IUserFillable>> callbackQueue = new HashMap<Integer, List<IUserFillable>>();

    private static UserDataProvider instance = null;
    /**
     * Replaced by each constructor and set to null by removeInstance.
     */
    private static OnlineUsersModel onlineUsersModel;

    /**
     * Each new instance registers its own three handlers with the CometClient singleton.
     */
    private UserDataProvider() {
        CometClient.getInstance().registerEventHandler(new RoosterOnlineHandler());
        CometClient.getInstance().registerEventHandler(new RoosterUpdateHandler());
        CometClient.getInstance().registerEventHandler(new RoosterUsersHandler());
        onlineUsersModel = new OnlineUsersModel();
    }

    public static UserDataProvider getInstance() {
        if (instance == null) {
            instance = new UserDataProvider();
        }
        return instance;
    }

    /**
     * Queued callbacks are dropped without ever being called.
     */
    public static void removeInstance() {
        users.clear();
        callbackQueue.clear();
        onlineUsersModel = null;
        instance = null;
    }

    public OnlineUsersModel getOnlineUsersModel() {
        return onlineUsersModel;
    }

    /**
     * An entry that fails to parse is logged and skipped, and the remaining entries are still
     * stored.
     */
    public void updateWithUsers(JSONArray userDatas) {
        for (int i = 0; i < userDatas.length(); i++) {
            try {
                updateWithUser(userDatas.getJSONObject(i));
            } catch (JSONException e) {
                ZLog.printStackTrace(e);
            }
        }
    }
    /**
     * Only stores users. Callbacks waiting in callbackQueue are not run from here.
     */
    public void updateWithUsers(Collection<? extends ModelUser> userDatas) throws SelrotixException {
        for (ModelUser userData : userDatas)
            updateWithUser(userData);
    }

    public void updateWithUser(JSONObject userJson) throws JSONException {
        ModelUser data = new ModelUser(userJson);
        // A user with the same id replaces the earlier entry.
        users.put(data.getId(), data);
    }
    public void updateWithUser(ModelUser data) throws SelrotixException {
        users.put(data.getId(), data);
    }
    public static UserDataProvider updateAndGetInstance(JSONArray userDatas) {
        UserDataProvider instance = UserDataProvider.getInstance();
        instance.updateWithUsers(userDatas);
        return instance;
    }

    /**
     * Returns null for any id not cached.
     */
    public ModelUser getUser(Integer id) {
        if (users.containsKey(id)) {
            return users.get(id);
        }
        return null;
    }

    /*
     * Return true if user exists
     */
    public boolean getOrFetchUser(Integer id, IUserFillable callback) {
        // Checking the cache and enqueueing under the same lock that handleNewUsers takes means an
        // arriving user is either found here or finds this callback queued. It is never missed
        // between the two. A cached user is delivered synchronously, under the lock.
        synchronized (callbackQueue) {
            if (users.containsKey(id)) {
                callback.fillUser(users.get(id));
                return true;
            }
            // Only the first caller for an id emits a request. For example, three callers asking
            // for id 7 before a reply produce one rooster.get and, later, three fillUser calls.
            if (callbackQueue.containsKey(id)) {
                callbackQueue.get(id).add(callback);
            } else {
                List<IUserFillable> list = new LinkedList<IUserFillable>();
                list.add(callback);
                callbackQueue.put(id, list);
                requestInfo(id);
            }
            return false;
        }
    }

    private void requestInfo(Integer id) {
        CometClient.getInstance().emit("rooster.get", new Get(id).toJSON());
    }

    /**
     * Stores each user and then delivers and drops any callbacks queued for that id.
     */
    private void handleNewUsers(List<ModelUserOnline> list) {
        synchronized (callbackQueue) {
            for (ModelUserOnline user : list) {
                Integer uid = user.getId();
                users.put(uid, user);
                if (callbackQueue.containsKey(uid)) {
                    for (IUserFillable c : callbackQueue.get(uid)) {
                        c.fillUser(user);
                    }
                    // The queue entry is removed after delivery, and the user is already cached,
                    // so later lookups are answered at once.
                    callbackQueue.remove(uid);
                }
            }
        }
    }
    private void handleNewUser(ModelUserOnline user) {
        synchronized (callbackQueue) {
            Integer uid = user.getId();
            users.put(uid, user);
            if (callbackQueue.containsKey(uid)) {
                for (IUserFillable c : callbackQueue.get(uid)) {
                    c.fillUser(user);
                }
                callbackQueue.remove(uid);
            }
        }
    }
    
    /**
     * Handles rooster.online by caching every user, then adding those not disconnected to the
     * online model, which notifies listeners.
     */
    class RoosterOnlineHandler extends BaseEventHandler {
        public RoosterOnlineHandler() {
            super(new FilterEventType("rooster.online"));
        }

        @Override
        public void handleEvent(String eventName, Object args) {
            try {
                Online roosterOnline = new Online(args);
                updateWithUsers(roosterOnline.getUsers());
                for (ModelUserOnline user : roosterOnline.getUsers()) {
                    ZLog.d("UserDataProvider.RoosterOnlineHandler", "Got user " + user.getNick());
                    // A disconnected user is still cached but does not enter the online model.
                    if (user.getUserConnectionStatus() != ModelUserConnectionStatus.DISCONNECTED)
                        onlineUsersModel.put(user.getId(), user);
                }
            } catch (SelrotixException e) {
                ZLog.printStackTrace(e);
                ZLog.w("UserDataProvider.RoosterOnlineHandler", "Unable to parse incoming userdata");
            }
        }
    }

    /**
     * Handles rooster.users like the online handler, but stores users through handleNewUsers, so
     * pending getOrFetchUser callbacks are completed.
     */
    class RoosterUsersHandler extends BaseEventHandler {
        public RoosterUsersHandler() {
            super(new FilterEventType("rooster.users"));
        }

        @Override
        public void handleEvent(String eventName, Object args) {
            try {
                Users roosterUsers = new Users(args);
                handleNewUsers(roosterUsers.getUsers());
                for (ModelUserOnline user : roosterUsers.getUsers()) {
                    ZLog.d("UserDataProvider.RoosterOnlineHandler", "Got user " + user.getNick());
                    if (user.getUserConnectionStatus() != ModelUserConnectionStatus.DISCONNECTED)
                        onlineUsersModel.put(user.getId(), user);
                }
            } catch (SelrotixException e) {
                ZLog.printStackTrace(e);
                ZLog.w("UserDataProvider.RoosterOnlineHandler", "Unable to parse incoming userdata");
            }
        }
    }
    /**
     * Handles rooster.update for one user's status.
     */
    class RoosterUpdateHandler extends BaseEventHandler {
        public RoosterUpdateHandler() {
            super(new FilterEventType("rooster.update"));
        }

        @Override
        public void handleEvent(String eventName, Object args) {
            try {
                Update roosterUpdate = new Update(args);
                // A non-disconnected status goes through change, which may defer it until the user
                // is known. Disconnected removes the user and fires onUserDisappeared only if
                // present.
                if(roosterUpdate.getUserConnectionStatus() != ModelUserConnectionStatus.DISCONNECTED)
                    onlineUsersModel.change(roosterUpdate.getUserId(), roosterUpdate.getUserConnectionStatus());
                else
                    onlineUsersModel.remove(Integer.valueOf(roosterUpdate.getUserId()));
            } catch (SelrotixException e) {
                ZLog.printStackTrace(e);
                ZLog.w("UserDataProvider.RoosterUpdateHandler", "Unable to parse incoming userdata");
            }
        }
    }
    
    public ModelUser getUser(String id) {
        // Integer.valueOf throws NumberFormatException for a non-numeric string.
        return getUser(Integer.valueOf(id));
    }
    
    /**
     * Callbacks fired as users enter, change in, or leave the online model.
     */
    public static interface OnlineUsersListener {
        void onUserAppeared(ModelUserOnline user);
        void onUserDisappeared(ModelUserOnline user);
    }
    
    /**
     * Online users by id. put, remove and change notify listeners. As an IUserFillable, it parks
     * status updates for users not yet known in forLater until their data arrives through
     * getOrFetchUser.
     */
    public class OnlineUsersModel extends HashMap<Integer, ModelUserOnline> implements IUserFillable {
        private static final long serialVersionUID = -4137398822881055469L;
        private List<OnlineUsersListener> listeners = new LinkedList<UserDataProvider.OnlineUsersListener>();
        /**
         * Statuses received for users not yet in this map, kept until fillUser receives the user.
         */
        private HashMap<Integer, ModelUserConnectionStatus> forLater = new HashMap<Integer, ModelUserConnectionStatus>();
        
        public void addListener(OnlineUsersListener listener){
            listeners.add(listener);
        }
        public void removeListener(OnlineUsersListener listener){
            listeners.remove(listener);
        }
        /**
         * Replays every current online user to one listener as an appearance, for example so a
         * newly added listener can catch up.
         */
        public void refreshListener(OnlineUsersListener listener){
            for (ModelUserOnline user : values()) {
                listener.onUserAppeared(user);
            }
        }

        /**
         * An absent user counts as DISCONNECTED.
         */
        public ModelUserConnectionStatus getStatus(ModelUser user) {
            ModelUserOnline onlineUser = get(user.getId());
            return onlineUser==null ? ModelUserConnectionStatus.DISCONNECTED : onlineUser.getUserConnectionStatus();
        }
        public ModelUserOnline getOnlineUser(Integer id) {
            ModelUserOnline onlineUser = get(id);
            // For an unknown id, returns a fresh DISCONNECTED wrapper around getUser(id), which
            // may itself be null. The wrapper is not stored.
            return onlineUser==null ? new ModelUserOnline(UserDataProvider.this.getUser(id), ModelUserConnectionStatus.DISCONNECTED) : onlineUser;
        }
        
        @Override
        public synchronized ModelUserOnline put(Integer userId, ModelUserOnline user) {
            // Listeners hear about the user before the map changes. Putting an id that is already
            // present fires onUserAppeared again.
            for (OnlineUsersListener l : listeners) {
                l.onUserAppeared(user);
            }
            return super.put(userId, user);
        }

        @Override
        public synchronized ModelUserOnline remove(Object userId) {
            // Listeners are notified only when the id is present, and they receive the entry
            // before it is removed.
            if (containsKey(userId))
                for (OnlineUsersListener l : listeners) 
                    l.onUserDisappeared(get(userId));
            return super.remove(userId);
        }
        
        public void change(Integer userId, ModelUserConnectionStatus userConnectionStatus) {
            ModelUserOnline changed = null;
            // A known user's status is changed in place. For an unknown user, the status is parked
            // and the user is fetched.
            synchronized (this) {
                if(containsKey(userId)) {
                    changed = get(userId);
                    changed.setUserConnectionStatus(userConnectionStatus);
                } else {
                    forLater.put(userId, userConnectionStatus);
                }
            }
            // Outside this lock, as handleNewUsers takes the callbackQueue lock before this one.
            if (changed == null)
                UserDataProvider.this.getOrFetchUser(userId, this);
            // Listeners are told outside the lock and only for in-place changes. Parked users are
            // announced by put.
            if (changed != null)
                for (OnlineUsersListener l : listeners) 
                    l.onUserAppeared(changed);
        }

        @Override
        public void fillUser(ModelUser model) {
            synchronized (forLater) {
                if (forLater.containsKey(model.getId())) {
                    ModelUserConnectionStatus status = forLater.get(model.getId());
                    put(Integer.valueOf(model.getId()), new ModelUserOnline(model, status));
                    forLater.remove(Integer.valueOf(model.getId()));
                }
            }
        }
    }
}
