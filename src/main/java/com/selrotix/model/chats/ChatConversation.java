/*
 * Holds the messages exchanged with one other user as a set ordered by creation time, and passes
 * each newly added message to its own listeners and, once the user is known, to ChatsModel. On
 * construction the conversation hands itself to UserDataProvider as the IUserFillable. fillUser
 * then stores the user and tells each conversation listener, and that callback is how ChatsModel
 * learns of the conversation. Conversations compare by the time of their newest message, and merge
 * folds one conversation's messages and message listeners into another.
 */
package com.selrotix.model.chats;

import com.selrotix.model.IUserFillable;
import com.selrotix.model.ModelUser;
import com.selrotix.model.UserDataProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ChatConversation extends TreeSet<ChatMessage> implements Comparable<ChatConversation>, IUserFillable {
    private static final String LOG = "ChatConversation";
    private static final long serialVersionUID = -1683080336361145716L;
    /**
     * Creation time of the newest message added; null until the first add.
     */
    private Date lastMsgCreated;
    private int userId;
    private ModelUser user;
    private Set<OnMessageListener> messageListeners = new HashSet<>();
    private List<OnConversationStateListener> conversationListeners = new ArrayList<>();

    public ChatConversation() {
        throw new UnsupportedOperationException();
    }

    public ChatConversation(int userId) {
        this.userId = userId;
        UserDataProvider.getInstance().getOrFetchUser(userId, this);
    }

    /**
     * The listener is registered before add so that a user lookup started inside add can already
     * reach it.
     */
    public ChatConversation(int userId, ChatMessage msg, OnConversationStateListener conversationStateListener) {
        this.userId = userId;
        addOnConversationListener(conversationStateListener);
        add(msg);
    }

    public ChatConversation(int userId, OnConversationStateListener conversationStateListener) {
        this.userId = userId;
        addOnConversationListener(conversationStateListener);
        UserDataProvider.getInstance().getOrFetchUser(userId, this);
    }

    public void addOnConversationListener(OnConversationStateListener onConversationListener) {
        this.conversationListeners.add(onConversationListener);
    }

    public void addOnMessageListener(OnMessageListener onMessageListener) {
        this.messageListeners.add(onMessageListener);
    }

    /**
     * Replays every stored message, oldest first, to the new listener only; listeners added
     * earlier are not notified again.
     */
    public void addOnMessageListenerAndRefresh(OnMessageListener onMessageListener) {
        addOnMessageListener(onMessageListener);
        for (ChatMessage msg : this) {
            onMessageListener.onMessageAdded(this, msg);
        }
    }

    @Override
    public boolean add(ChatMessage msg) {
        // The isEmpty test comes first because lastMsgCreated is still null on the first message,
        // and after(null) would throw.
        if (isEmpty() || msg.getCreated().after(lastMsgCreated)) {
            lastMsgCreated = msg.getCreated();
        }
        // A message equal under ChatMessage.compareTo, meaning the same time and the same hash,
        // returns false and notifies nobody.
        boolean retVal = super.add(msg);
        if (retVal) {
            for (OnMessageListener msgListener : messageListeners) {
                msgListener.onMessageAdded(this, msg);
            }
            // Forwarded to the shared model only when the provider's lookup returns true; the
            // conversation is passed again as the target to fill.
            if (UserDataProvider.getInstance().getOrFetchUser(userId, this)) {
                ChatsModel.getInstance().onMessageAdded(this, msg);
            }
        }
        return retVal;
    }

    public Date getLastMsgCreated() {
        return lastMsgCreated;
    }

    public int getUserId() {
        return userId;
    }

    public ModelUser getUser() {
        return user;
    }

    public Set<OnMessageListener> getMessageListeners() {
        return messageListeners;
    }

    @Override
    public int compareTo(ChatConversation another) {
        return getLastMsgCreated().before(another.getLastMsgCreated()) ? -1
                : getLastMsgCreated().after(another.getLastMsgCreated()) ? 1 : 0;
    }

    @Override
    public void fillUser( ModelUser user) {
        this.user = user;
        for (OnConversationStateListener stateListener : conversationListeners) {
            stateListener.onConversationCreated(this);
        }
    }

    /**
     * Messages are re-added one by one so each passes through add and notifies this conversation's
     * listeners. The source's listeners are copied afterwards, so they do not see the merged
     * messages.
     */
    public void merge(ChatConversation mergeSrc, int userId) {
        this.userId = userId;
        for(ChatMessage msg : mergeSrc) {
            add(msg);
        }
        for(OnMessageListener msgListener : mergeSrc.getMessageListeners()) {
            addOnMessageListener(msgListener);
        }
    }

    public interface OnMessageListener {
        void onMessageAdded(ChatConversation conversation, ChatMessage msg);
    }
}
