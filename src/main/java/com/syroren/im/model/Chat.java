/*
 * Holds a conversation's target and its state: unread count, latest message, timestamp, priority,
 * tags and extra. The target and tag set are fixed at construction, and only the unread count,
 * latest message and timestamp have setters.
 */
package com.syroren.im.model;

import com.syroren.im.model.chat.Message;
import com.syroren.im.model.id.Identifiable;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A conversation with one target. Made only by the chat store (through reflection, see
 * ChatUtils); two chats are the same when their targets are.
 */
public class Chat {

    /**
     * Final and the only field that equals and hashCode use.
     */
    private final Identifiable target;
    private String extra;
    private long unreadNum;
    private Message latestMsg;
    private long timestamp;
    private int priority;
    private final Set<String> tags;

    private Chat(Identifiable target, String extra, Long unreadNum, Message latestMsg, long timestamp,
                 int priority, Set tags) {
        this.target = target;
        this.extra = extra;
        // A null count starts at 0.
        this.unreadNum = unreadNum == null ? 0 : unreadNum;
        this.latestMsg = latestMsg;
        this.timestamp = timestamp;
        this.priority = priority;
        // Tags are copied into an insertion-ordered set, so later changes to the passed set do not
        // reach this chat.
        this.tags = tags == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(tags);
    }

    public Identifiable getTarget() {
        return target;
    }

    public String getExtra() {
        return extra;
    }

    public long getUnreadNum() {
        return unreadNum;
    }

    public void setUnreadNum(long unreadNum) {
        this.unreadNum = unreadNum;
    }

    public Message getLatestMsg() {
        return latestMsg;
    }

    public void setLatestMsg(Message latestMsg) {
        this.latestMsg = latestMsg;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Returns the chat's own set, not a copy. Changes made through it change this chat.
     */
    public Set<String> getTags() {
        return tags;
    }

    @Override
    public boolean equals(Object o) {
        // Unread count, latest message and the other fields take no part in equality. A chat
        // without a target equals no other chat.
        return o instanceof Chat && target != null && target.equals(((Chat) o).target);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal targets give equal hashes.
        return target == null ? 0 : target.hashCode();
    }

    @Override
    public String toString() {
        return "Chat{" + target + ", unread=" + unreadNum + ", latest=" + latestMsg + "}";
    }
}
