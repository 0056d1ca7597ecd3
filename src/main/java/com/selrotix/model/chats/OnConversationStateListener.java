/*
 * Callback fired when a conversation receives its user.
 */
package com.selrotix.model.chats;

public interface OnConversationStateListener {
    void onConversationCreated(ChatConversation conversation);
}
