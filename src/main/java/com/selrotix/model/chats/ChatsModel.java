/*
 * Keeps the user's conversations in a sparse array keyed by the other participant's user id. It is
 * a process-wide singleton that listens to the comet client for private messages. Incoming events
 * become ChatMessage objects, pass a hash-based duplicate check in addMessage, and go to the
 * matching conversation or a new one. A conversation is stored only when it reports its user
 * through onConversationCreated, and it is merged into any conversation already stored under that
 * id. initialize must set me before messages arrive, because me decides which side of a message is
 * the other user.
 */
package com.selrotix.model.chats;

import android.util.SparseArray;

import com.selrotix.comet.BaseEventHandler;
import com.selrotix.comet.CometClient;
import com.selrotix.comet.IEventHandler;
import com.selrotix.comet.RidHelper;
import com.selrotix.comet.filter.FilterEventType;
import com.selrotix.comet.filter.FilterOR;
import com.selrotix.comet.model.privatemessage.PrivateMessageType;
import com.selrotix.comet.model.privatemessage.Receipt;
import com.selrotix.comet.model.privatemessage.Receive;
import com.selrotix.comet.model.privatemessage.ReceiveReceipt;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.ZLog;
import com.selrotix.tr.R;

import java.util.HashSet;
import java.util.Set;

public class ChatsModel extends SparseArray<ChatConversation> implements OnConversationStateListener {
    public static final String LOG = "ChatsModel";
    /**
     * Cleared by removeInstance; the next getInstance call builds a new model and registers a new
     * handler.
     */
    private static ChatsModel instance;

    public static void removeInstance() {
        ChatsModel.instance = null;
    }

    /**
     * Id of the current user, shared across instances; stays 0 until initialize runs.
     */
    private static int me;
    private Set<ChatConversation.OnMessageListener> messageListeners = new HashSet<>();

    /**
     * Every message accepted so far, used to drop repeats by hash.
     */
    private Set<ChatMessage> messages = new HashSet<>();

    private ChatMessageHandler chatMessageHandler = new ChatMessageHandler();

    /**
     * Private so that getInstance is the only way to build the model.
     */
    private ChatsModel() {
        CometClient.getInstance().registerEventHandler(chatMessageHandler);
    }

    public static synchronized ChatsModel getInstance() {
        if (instance == null) {
            instance = new ChatsModel();
        }
        return instance;
    }

    public static void initialize(int me) {
        ChatsModel.me = me;
        getInstance();
    }

    public void addOnMessageListener(ChatConversation.OnMessageListener onMessageListener) {
        messageListeners.add(onMessageListener);
    }

    public void removeOnMessageListener(ChatConversation.OnMessageListener onMessageListener) {
        messageListeners.remove(onMessageListener);
    }

    public void addOnMessageListenerAndRefresh(ChatConversation.OnMessageListener onMessageListener) {
        addOnMessageListener(onMessageListener);
        refreshListener(onMessageListener);
    }

    /**
     * Replays all messages to this listener only, walking the array in ascending key order and
     * each conversation oldest first.
     */
    public void refreshListener(ChatConversation.OnMessageListener onMessageListener) {
        for (int i = 0; i < size(); i++) {
            ChatConversation cc = get(keyAt(i));
            for(ChatMessage msg : cc) {
                onMessageListener.onMessageAdded(cc, msg);
            }
        }
    }

    @Override
    public synchronized void onConversationCreated(ChatConversation conversation) {
        // Keyed by the filled user's id, not by the conversation's userId field.
        int userId = conversation.getUser().getId();
        // If the id is new, the conversation is stored as it is; otherwise its messages and
        // listeners are merged into the stored one and the new object is not kept.
        if (indexOfKey(userId) < 0) {
            put(userId, conversation);
        } else {
            get(userId).merge(conversation, userId);
        }
    }

    public synchronized ChatConversation addMessage(ChatMessage msg) {
        ChatConversation cc;
        // Returns null for a message whose hash was seen before, without touching any
        // conversation.
        if (!messages.add(msg)) {
            return null;
        }
        int other;
        // Example: with me set to 5, a message from 5 to 9 goes to conversation 9, and a message
        // from 9 to 5 also goes to 9.
        if (msg.getFrom() != me) {
            other = msg.getFrom();
        } else {
            other = msg.getTo();
        }
        if (indexOfKey(other) < 0) {
            // Not stored here; it enters the array once its user is filled and
            // onConversationCreated runs.
            cc = new ChatConversation(other, msg, this);
        } else {
            cc = get(other);
            cc.add(msg);
        }
        return cc;
    }

    /**
     * A newly built conversation is returned without being stored, as in addMessage, and enters
     * the array only when its user arrives.
     */
    public synchronized ChatConversation getOrCreateConversation(int other) {
        ChatConversation cc;
        if (indexOfKey(other) < 0) {
            cc = new ChatConversation(other, this);
        } else {
            cc = get(other);
        }
        return cc;
    }

    public void onMessageAdded(ChatConversation chatConversation, ChatMessage msg) {
        for (ChatConversation.OnMessageListener onMessageListener : messageListeners) {
            onMessageListener.onMessageAdded(chatConversation, msg);
        }
    }

    /**
     * Accepts only private.receipt and private.receive events through the OR filter.
     */
    private class ChatMessageHandler extends BaseEventHandler implements IEventHandler {
        public static final String LOG = "ChatMessageHandler";
        public ChatMessageHandler(){
            super(new FilterOR(
                    new FilterEventType("private.receipt"),
                    new FilterEventType("private.receive")
            ));
        }

        @Override
        public void handleEvent(final String event, Object arg) {
            try {
                ReceiveReceipt rr;
                // A receipt carries both ends of the message, while a receive supplies only the
                // sender, so me becomes the recipient.
                if(event.equals("private.receipt")){
                    rr = new Receipt(arg);
                } else if(event.equals("private.receive")){
                    rr = new Receive(arg);
                } else {
                    throw new SelrotixException(R.string.exception_improper_usage);
                }

                // Events other than new messages return here, before the rid is updated.
                if(rr.getType()!= PrivateMessageType.NEW_MESSAGE) {
                    ZLog.d(LOG, "Getting away without NEW_MESSAGE, probably typing");
                    return;
                }

                if(event.equals("private.receipt")){
                    ZLog.i(LOG, "Handling receipt");
                    ChatsModel.getInstance().addMessage(new ChatMessage((Receipt)rr));
                } else if(event.equals("private.receive")) {
                    ZLog.i(LOG, "Handling receive");
                    ChatsModel.getInstance().addMessage(new ChatMessage((Receive) rr, me));
                }

                // Reached only after the message was handed to addMessage. A SelrotixException
                // above skips it.
                RidHelper.setRid(rr.getRid());
            } catch (SelrotixException e) {
                // Errors are only printed; the event is dropped and the rid is left unchanged.
                e.printStackTrace();
            }
        }

    };
}
