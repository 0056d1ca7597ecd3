/*
 * Represents one private message between two user ids, identified by its hash; messages built from
 * push events are stamped with the local time of construction. Messages are ordered by creation
 * time and then by hash, and a conversation's TreeSet relies on this to stay sorted.
 */
package com.selrotix.model.chats;

import com.selrotix.comet.model.privatemessage.Receipt;
import com.selrotix.comet.model.privatemessage.Receive;
import com.selrotix.comet.model.privatemessage.Send;

import java.util.Date;

public class ChatMessage implements Comparable<ChatMessage> {
    public static final String LOG = "ChatMessage";
    private int from;
    private int to;
    private Date created;
    private String hash;
    private String body;

    public ChatMessage(int from, int to, Date created, String hash, String body) {
        this.from = from;
        this.to = to;
        this.created = created;
        this.hash = hash;
        this.body = body;
    }

    /**
     * A received message goes from its sender to me.
     */
    public ChatMessage(Receive rr, int me) {
        this(rr.getFrom(), me, new Date(), rr.getHash(), rr.getBody());
    }

    public ChatMessage(Receipt rr) {
        this(rr.getFrom(), rr.getTo(), new Date(),rr.getHash(), rr.getBody());
    }

    /**
     * A sent message goes from me to its recipient.
     */
    public ChatMessage(Send ss, int me) {
        this(me, ss.getTo(), new Date(), ss.getHash(), ss.getBody());
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public Date getCreated() {
        return created;
    }

    public String getHash() {
        return hash;
    }

    public String getBody() {
        return body;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getTs() {
        return created.getTime();
    }

    //used in ChatConversation
    @Override
    public int compareTo(ChatMessage another) {
        // Ties on time fall back to the hash, so two messages from the same millisecond with
        // hashes "a" and "b" both stay in a set, "a" first.
        return getCreated().before(another.getCreated()) ? -1
                : getCreated().after(another.getCreated()) ? 1 : getHash().compareTo(another.getHash());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChatMessage ? getHash().equalsIgnoreCase(((ChatMessage)o).getHash()) : super.equals(o);
    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }
}
